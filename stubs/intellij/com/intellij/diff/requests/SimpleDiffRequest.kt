// Stand-in for the IntelliJ Platform's com.intellij.diff.requests.SimpleDiffRequest (see README: stubs/intellij).
package com.intellij.diff.requests

import com.intellij.diff.contents.DiffContent

/** Two contents with their titles, left and right. */
class SimpleDiffRequest(val title: String?, content1: DiffContent, content2: DiffContent, title1: String?, title2: String?) {
    val contents = listOf(content1, content2)
    val contentTitles = listOf(title1, title2)
}
