package com.garrorio.intellij.plugins.icomposer.dialogs

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI

import java.awt.BorderLayout
import java.awt.Dimension

import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JPanel
import javax.swing.ScrollPaneConstants

/**
 * Dialog displaying What's New information for the IComposer plugin.
 *
 * Shows the given HTML content in a scrollable, read-only viewer, with the
 * current version in the title ("What's New in IComposer X.X.X").
 *
 * Technical implementation:
 * - Extends DialogWrapper for standard IntelliJ dialog behavior
 * - Uses JEditorPane for HTML content rendering
 * - JBScrollPane provides scrolling capability for long content
 */
class WhatsNewDialog(
    project: Project,
    currentVersion: String,
    private val htmlContent: String
) : DialogWrapper(project, true) {

    init {
        title = "What's New in IComposer $currentVersion"
        // init() must run after the title is set and before setSize, which resizes the built
        // dialog.
        init()
        setSize(760, 560)
    }

    /**
     * Creates the main center panel containing the HTML content viewer.
     */
    override fun createCenterPanel(): JComponent {
        val panel = JPanel(BorderLayout())
        panel.border = JBUI.Borders.empty(10)
        panel.preferredSize = Dimension(760, 560)

        // Create HTML editor pane for content rendering
        val editorPane = JEditorPane("text/html", htmlContent).apply {
            isEditable = false
            // The HTML uses the component's font and colours instead of the HTML kit defaults.
            putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true)
            border = JBUI.Borders.empty(10)
            // Opens the viewer scrolled to the top rather than at the end of the loaded text.
            caretPosition = 0
        }

        // Scroll pane for long content
        val scrollPane = JBScrollPane(editorPane).apply {
            verticalScrollBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
            // With no horizontal scrollbar, the text wraps to the pane width.
            horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
            border = JBUI.Borders.customLine(JBColor.border(), 1)
        }

        panel.add(scrollPane, BorderLayout.CENTER)
        return panel
    }
}
