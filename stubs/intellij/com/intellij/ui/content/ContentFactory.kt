// Stand-in for the IntelliJ Platform's com.intellij.ui.content.ContentFactory (see README: stubs/intellij).
package com.intellij.ui.content

import javax.swing.JComponent

class ContentFactory {
    fun createContent(component: JComponent?, displayName: String?, isLockable: Boolean) = Content(component, displayName)

    companion object {
        private val instance = ContentFactory()

        @JvmStatic
        fun getInstance() = instance
    }
}
