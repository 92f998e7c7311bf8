// Stand-in for the IntelliJ Platform's com.intellij.openapi.wm.RegisterToolWindowTask (see README: stubs/intellij).
package com.intellij.openapi.wm

import javax.swing.Icon

/** What [ToolWindowManager.registerToolWindow] needs to add a tool window. */
class RegisterToolWindowTask(val id: String, val icon: Icon? = null) {
    companion object {
        @JvmStatic
        fun closable(id: String, icon: Icon, anchor: ToolWindowAnchor) = RegisterToolWindowTask(id, icon)
    }
}
