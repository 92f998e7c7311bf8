package com.garrorio.intellij.plugins.icomposer.toolWindow

import com.garrorio.intellij.plugins.icomposer.services.IComposerProjectService
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.ui.components.JBScrollPane
import java.awt.BorderLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTextArea
import javax.swing.JToolBar

/**
 * Log viewer tool window for iComposer.
 * Displays the project log in a scrollable text area.
 */
class IComposerLogToolWindow(
    private val project: Project,
    private val toolWindow: ToolWindow
) : IComposerProjectService.LogListener {

    private val projectService = project.service<IComposerProjectService>()

    /**
     * Read-only, and wrapped at word boundaries so long log lines stay visible without horizontal
     * scrolling.
     */
    private val logTextArea: JTextArea = JTextArea().apply {
        isEditable = false
        lineWrap = true
        wrapStyleWord = true
    }

    init {
        projectService.addLogListener(this)
        Disposer.register(toolWindow.disposable) { projectService.removeLogListener(this) }
    }

    /**
     * Creates the content JPanel for the tool window.
     */
    fun getContent(): JComponent {
        val mainPanel = JPanel(BorderLayout())

        // Create toolbar
        val toolbar = JToolBar()
        toolbar.isFloatable = false

        val clearButton = JButton("Clear Log")
        clearButton.addActionListener { clearLog() }
        toolbar.add(clearButton)

        mainPanel.add(toolbar, BorderLayout.NORTH)

        // Create log panel
        val logPanel = JPanel(BorderLayout())
        val scrollPane = JBScrollPane(logTextArea)
        logPanel.add(scrollPane, BorderLayout.CENTER)

        mainPanel.add(logPanel, BorderLayout.CENTER)

        // Set initial content
        updateLogContent()

        return mainPanel
    }

    /**
     * Updates the log content from the service.
     */
    fun updateLogContent() {
        val logContent = projectService.getLogContent()
        // Replaces the whole text on every update rather than appending, so each refresh costs
        // time in proportion to the full log length.
        logTextArea.text = logContent

        // Auto-scroll to bottom
        logTextArea.caretPosition = logTextArea.document.length
    }

    /**
     * Clears all log content.
     */
    fun clearLog() {
        // Only the service's log is cleared here; the text area is not touched directly.
        projectService.clearLog()
    }

    /**
     * Called when log content is updated.
     * Triggered by IComposerProjectService.
     */
    override fun onLogUpdated() {
        // Swing components must only be touched on the event dispatch thread, so the refresh is
        // queued there whatever thread raised the notification.
        ApplicationManager.getApplication().invokeLater {
            updateLogContent()
        }
    }
}
