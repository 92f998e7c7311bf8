// Stand-in for the IntelliJ Platform's com.intellij.openapi.wm.ToolWindowFactory (see README: stubs/intellij).
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project

/** Fills a tool window that plugin.xml declares; the host calls it once the window is registered. */
interface ToolWindowFactory {
    fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
    fun shouldBeAvailable(project: Project): Boolean = true
}
