/*
 * Displays a block of text for one file in a modal dialog whose only button is OK, with long lines
 * wrapped at word boundaries.
 */
package com.garrorio.intellij.plugins.icomposer.dialogs

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.components.JBScrollPane
import java.awt.Dimension
import javax.swing.Action
import javax.swing.JComponent
import javax.swing.JTextArea

/**
 * Shows the error details of one bulk-pushed file in a read-only scrolling text area.
 */
class ErrorDetailsDialog(
    project: Project,
    fileName: String,
    private val details: String
) : DialogWrapper(project) {

    init {
        title = "Error Details - $fileName"
        init()
    }

    override fun createCenterPanel(): JComponent = JBScrollPane(JTextArea(details).apply {
        isEditable = false
        lineWrap = true
        wrapStyleWord = true
        // Places the caret at the start, so the view opens on the first line of the details.
        caretPosition = 0
    }).apply { preferredSize = Dimension(700, 400) }

    override fun createActions(): Array<Action> = arrayOf(okAction)
}
