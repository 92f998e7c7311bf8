// Stand-in for the IntelliJ Platform's com.intellij.diff.requests.DiffRequest (see README: stubs/intellij).
package com.intellij.diff.requests

abstract class DiffRequest {
    abstract val title: String?
}
