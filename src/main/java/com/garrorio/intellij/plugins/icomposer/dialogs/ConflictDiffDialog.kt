/*
 * Presents two texts side by side in a modal IDE dialog and lets the user pick one. The choice
 * reaches the caller only through the callback it passed in. Both accept buttons then close with
 * OK_EXIT_CODE, so the exit code alone cannot tell the two choices apart. Cancel closes without
 * calling either callback.
 */
package com.garrorio.intellij.plugins.icomposer.dialogs

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.components.JBScrollPane
import java.awt.Dimension
import java.awt.event.ActionEvent
import javax.swing.Action
import javax.swing.JComponent
import javax.swing.JSplitPane
import javax.swing.JTextArea

/**
 * Shows the local and the remote text of a reload conflict side by side. "Accept Local" and
 * "Accept Remote" run their callback and close the dialog.
 */
class ConflictDiffDialog(
    project: Project,
    entityName: String,
    private val localContent: String,
    private val remoteContent: String,
    private val onAcceptLocal: () -> Unit,
    private val onAcceptRemote: () -> Unit
) : DialogWrapper(project) {

    init {
        title = "Conflict: $entityName (Local | Remote)"
        // init() must run after the title is set, because DialogWrapper builds its panel and
        // buttons from createCenterPanel and createActions at this point.
        init()
    }

    override fun createCenterPanel(): JComponent {
        fun pane(text: String) = JBScrollPane(JTextArea(text).apply { isEditable = false })
        return JSplitPane(JSplitPane.HORIZONTAL_SPLIT, pane(localContent), pane(remoteContent)).apply {
            // A weight of 0.5 gives each side half of any extra width when the dialog is resized.
            resizeWeight = 0.5
            preferredSize = Dimension(900, 500)
        }
    }

    override fun createActions(): Array<Action> = arrayOf(
        object : DialogWrapperAction("Accept Local") {
            override fun doAction(e: ActionEvent) {
                onAcceptLocal()
                // The callback runs before close, so if it throws, the dialog stays open.
                close(OK_EXIT_CODE)
            }
        },
        object : DialogWrapperAction("Accept Remote") {
            override fun doAction(e: ActionEvent) {
                onAcceptRemote()
                close(OK_EXIT_CODE)
            }
        },
        cancelAction
    )
}
