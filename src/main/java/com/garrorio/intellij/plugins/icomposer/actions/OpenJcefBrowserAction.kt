package com.garrorio.intellij.plugins.icomposer.actions

import com.garrorio.intellij.plugins.icomposer.services.IComposerProjectService
import com.garrorio.intellij.plugins.icomposer.services.JcefService
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.components.JBScrollPane

import java.awt.BorderLayout
import java.awt.Dimension

import javax.swing.JComponent
import javax.swing.JPanel

/**
 * Action to open a JCEF browser window
 */
class OpenJcefBrowserAction : BaseAction(
    "Open JCEF Browser",
    "Open a browser window using JCEF",
    null
) {

    override fun getTaskTitle(): String = "Opening JCEF Browser"

    /**
     * Runs on the background task thread, so the dialog is built later on the EDT.
     */
    override fun performAction(
        project: Project,
        projectService: IComposerProjectService,
        indicator: ProgressIndicator
    ) {
        // Get the JCEF service
        val jcefService = project.service<JcefService>()

        // Check if JCEF is supported
        if (!jcefService.isJcefSupported()) {
            // Reported and returned rather than thrown, so BaseAction's generic catch is never
            // reached here.
            projectService.showErrorNotification("JCEF is not supported in this IDE")
            return
        }

        // Open the browser on the EDT
        ApplicationManager.getApplication().invokeLater {
            // Create a dialog to show the browser
            val dialog = JcefBrowserDialog(project, jcefService)
            dialog.show()
        }
    }

    /**
     * Dialog to show the JCEF browser
     */
    private class JcefBrowserDialog(
        private val project: Project,
        private val jcefService: JcefService
    ) : DialogWrapper(project, true) {

        private var browserComponent: JComponent? = null

        /**
         * init() calls createCenterPanel, so it must follow setting the title and the fields it
         * uses.
         */
        init {
            title = "JCEF Browser"
            init()
        }

        override fun createCenterPanel(): JComponent {
            val panel = JPanel(BorderLayout())
            // Fixed 800x600 preferred size for the dialog content.
            panel.preferredSize = java.awt.Dimension(800, 600)

            // Create the browser component with the URL
            browserComponent = jcefService.createBrowserComponent("https://portal.example")

            // On null the dialog still opens with an empty panel, besides the notification.
            if (browserComponent != null) {
                // Create a scroll pane for the browser
                val scrollPane = JBScrollPane(browserComponent)
                panel.add(scrollPane, BorderLayout.CENTER)
            } else {
                // Show an error message
                val projectService = project.service<IComposerProjectService>()
                projectService.showErrorNotification("Failed to create JCEF browser component")
            }

            return panel
        }

        /**
         * The service is disposed only when a browser component was created; super.dispose()
         * always runs afterwards.
         */
        override fun dispose() {
            // Dispose the browser when the dialog is closed
            if (browserComponent != null) {
                jcefService.dispose()
            }
            super.dispose()
        }
    }
}
