// Stand-in for the IntelliJ Platform's com.intellij.openapi.Disposable (see README: stubs/intellij).
package com.intellij.openapi

fun interface Disposable {
    fun dispose()
}
