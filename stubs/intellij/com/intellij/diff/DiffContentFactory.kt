// Stand-in for the IntelliJ Platform's com.intellij.diff.DiffContentFactory (see README: stubs/intellij).
package com.intellij.diff

import com.intellij.diff.contents.DiffContent

class DiffContentFactory {
    /** [type] (a file type in the platform) is not used by the stand-in. */
    fun create(text: String, type: Any?) = DiffContent(text)

    companion object {
        private val instance = DiffContentFactory()

        @JvmStatic
        fun getInstance() = instance
    }
}
