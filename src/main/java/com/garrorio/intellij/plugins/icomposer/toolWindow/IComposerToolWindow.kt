/*
 * Builds the main tool window's panel: each getContent call creates a new IComposerTreePanel for
 * the project and places its component in the centre of a BorderLayout panel.
 */
package com.garrorio.intellij.plugins.icomposer.toolWindow

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

class IComposerToolWindow(
    private val project: Project,
    private val toolWindow: ToolWindow
) {

    fun getContent(): JComponent {
        val mainPanel = JPanel(BorderLayout())

        // Create tree panel
        val treePanel = IComposerTreePanel(project)
        mainPanel.add(treePanel.component, BorderLayout.CENTER)

        return mainPanel
    }
}
