/*
 * Fills the main tool window when the IDE creates it. The panel from an IComposerToolWindow
 * becomes one untitled, non-lockable content, and the window icon is then replaced with an image
 * from the plugin's resources; DumbAware lets the window open while indexing runs.
 */
package com.garrorio.intellij.plugins.icomposer.toolWindow

import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.IconLoader
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentFactory

class IComposerToolWindowFactory : ToolWindowFactory, DumbAware {

    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        val garroRioToolWindow = IComposerToolWindow(project, toolWindow)

        val contentFactory = ContentFactory.getInstance()
        val content = contentFactory.createContent(
            garroRioToolWindow.getContent(),
            "",
            false
        )
        toolWindow.contentManager.addContent(content)

        // The leading slash resolves the path from the root of the resources visible to this
        // factory's class.
        val icon = IconLoader.getIcon("/icons/GarroRio.png", this::class.java)
        toolWindow.icon = icon
    }

    override fun shouldBeAvailable(project: Project): Boolean = true
}
