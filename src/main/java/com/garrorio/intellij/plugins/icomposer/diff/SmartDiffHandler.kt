/*
 * Shows local and remote text side by side in a modal IDE diff window, then asks the user which
 * version to keep and hands the answer to the onChoice callback. showSmartDiff is the only public
 * entry point: it opens the diff first and then queues the choice dialog with invokeLater, so the
 * dialog is shown on a later event-queue pass. The callback receives the chosen enum value
 * together with the matching text, or an empty string on cancel.
 */
package com.garrorio.intellij.plugins.icomposer.diff

import com.intellij.diff.DiffContentFactory
import com.intellij.diff.DiffDialogHints
import com.intellij.diff.DiffManager
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages

/**
 * Smart diff handler that combines DiffViewer with a modal choice dialog
 */
class SmartDiffHandler(
    private val project: Project,
    private val fileName: String,
    private val localContent: String,
    private val remoteContent: String,
    private val onChoice: (DiffChoice, String) -> Unit
) {
    /**
     * Values passed to onChoice; CANCEL also stands for any way of leaving the choice dialog other
     * than the first two buttons.
     */
    enum class DiffChoice {
        USE_LOCAL, USE_REMOTE, CANCEL
    }

    fun showSmartDiff() {
        // Show diff viewer first in a modal context
        showDiffViewerModal()
        
        // After diff viewer closes, show choice dialog
        ApplicationManager.getApplication().invokeLater {
            showChoiceDialog()
        }
    }
    
    private fun showDiffViewerModal() {
        // Create simple diff request with IntelliJ's built-in diff
        val diffContentFactory = DiffContentFactory.getInstance()
        // Local text goes on the left and remote text on the right, in the same order as the two
        // side titles below.
        val localDiffContent = diffContentFactory.create(localContent, null)
        val remoteDiffContent = diffContentFactory.create(remoteContent, null)
        
        val diffRequest = SimpleDiffRequest(
            "Code Comparison - $fileName (Review changes, then close to choose action)",
            localDiffContent,
            remoteDiffContent,
            "Local Version (Your Changes)",
            "Remote Version (Server)"
        )
        
        // Show the diff viewer as a modal dialog
        DiffManager.getInstance().showDiff(project, diffRequest, DiffDialogHints.MODAL)
    }
    
    private fun showChoiceDialog() {
        // Create choice options
        val options = arrayOf(
            "Keep Local Version", 
            "Use Remote Version", 
            "Cancel"
        )
        
        // The three explanation lines name the buttons in the same order as the options array, so
        // the text and the buttons stay aligned.
        val message = buildString {
            appendLine("How would you like to resolve the differences in $fileName?")
            appendLine()
            appendLine("📝 Keep Local Version: Preserve your current changes")
            appendLine("🌐 Use Remote Version: Replace with server version")
            appendLine("❌ Cancel: Don't make any changes")
        }
        
        val icon = Messages.getQuestionIcon()
        // Returns the index of the pressed button in options, or -1 when the dialog is closed
        // without pressing one.
        val choice = Messages.showDialog(
            project,
            message,
            "Resolve Code Changes",
            options,
            0, // Default to "Keep Local Version"
            icon
        )
        
        // Example: pressing "Use Remote Version" returns 1, so USE_REMOTE is sent with
        // remoteContent. A result of 2 or -1 falls to else and sends CANCEL with "".
        when (choice) {
            0 -> onChoice(DiffChoice.USE_LOCAL, localContent)
            1 -> onChoice(DiffChoice.USE_REMOTE, remoteContent)
            else -> onChoice(DiffChoice.CANCEL, "")
        }
    }
}
