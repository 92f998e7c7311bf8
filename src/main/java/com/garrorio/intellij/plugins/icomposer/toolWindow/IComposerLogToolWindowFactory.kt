/*
 * Builds the log tool window's single content tab. It constructs an IComposerLogToolWindow, which
 * subscribes itself to the project service's log updates until the tool window is disposed, and
 * adds that window's panel as untitled, non-lockable content.
 */
package com.garrorio.intellij.plugins.icomposer.toolWindow

import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentFactory

/**
 * Tool window factory for the iComposer Log panel.
 */
class IComposerLogToolWindowFactory : ToolWindowFactory, DumbAware {

    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        val logToolWindow = IComposerLogToolWindow(project, toolWindow)

        val contentFactory = ContentFactory.getInstance()
        val content = contentFactory.createContent(
            logToolWindow.getContent(),
            "",
            false
        )
        toolWindow.contentManager.addContent(content)
    }

    /**
     * Returning true offers the window in every project, with no condition checked.
     */
    override fun shouldBeAvailable(project: Project): Boolean = true
}
