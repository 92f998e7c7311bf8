// Stand-in for the IntelliJ Platform's com.intellij.openapi.wm.ToolWindow (see README: stubs/intellij).
package com.intellij.openapi.wm

import com.intellij.openapi.Disposable
import com.intellij.ui.content.ContentManager
import javax.swing.Icon

/** A tab of [ToolWindowManager.component]; [disposable] is disposed with the project. */
class ToolWindow internal constructor(id: String, var icon: Icon?, private val manager: ToolWindowManager) {
    val contentManager = ContentManager()
    var type = ToolWindowType.DOCKED
        private set
    val disposable = Disposable { }

    fun setType(type: ToolWindowType, runnable: Runnable?) {
        this.type = type
        runnable?.run()
    }

    /** Brings this tool window's tab to the front. */
    fun activate(runnable: Runnable?) {
        manager.select(this)
        runnable?.run()
    }

    fun show() = activate(null)
}
