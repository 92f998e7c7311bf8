// Stand-in for the IntelliJ Platform's com.intellij.openapi.wm.ToolWindowManager (see README: stubs/intellij).
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import javax.swing.JComponent
import javax.swing.JTabbedPane

/** The project's tool windows, one tab each in [component], which the host puts in the project window. */
class ToolWindowManager(private val project: Project) {
    private val windows = mutableMapOf<String, ToolWindow>()
    private val tabs = JTabbedPane()
    val component: JComponent get() = tabs

    fun registerToolWindow(task: RegisterToolWindowTask): ToolWindow {
        val toolWindow = ToolWindow(task.id, task.icon, this)
        windows[task.id] = toolWindow
        tabs.addTab(task.id, toolWindow.contentManager.component)
        Disposer.register(project, toolWindow.disposable)
        return toolWindow
    }

    fun getToolWindow(id: String): ToolWindow? = windows[id]

    internal fun select(toolWindow: ToolWindow) {
        tabs.selectedComponent = toolWindow.contentManager.component
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): ToolWindowManager = project.getService(ToolWindowManager::class.java)
    }
}
