/*
 * Runs a bulk push of the chosen dialog rows as a cancellable background task and hands the
 * outcome back to the dialog on the UI thread. The suspend push call is driven with runBlocking on
 * the worker thread. Success, cancellation and any other exception each schedule a UI update that
 * marks the dialog COMPLETED and refreshes its controls. Results are shown only on success or
 * failure.
 */
package com.garrorio.intellij.plugins.icomposer.dialogs

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import kotlinx.coroutines.runBlocking

/**
 * The third super argument makes the task cancellable from the progress UI, which leads to the
 * cancellation paths below.
 */
internal class BulkPushTask(
    project: Project,
    taskTitle: String,
    private val force: Boolean,
    private val bulkPushDialog: BulkPushDialog,
    private val targetRows: List<BulkPushDialog.FileRow>
) : Task.Backgroundable(project, taskTitle, true) {

    override fun run(indicator: ProgressIndicator) {
        try {
            indicator.text = if (force) "Force pushing files to server..." else "Pushing files to server..."

            // runBlocking holds this background thread until performBulkPush returns; the result's
            // successFiles and failedFiles maps feed the summary.
            val result = runBlocking {
                bulkPushDialog.performBulkPush(targetRows, indicator, force)
            }

            // Dialog state is changed only inside invokeLater, and the modality state of the
            // dialog's root pane lets the runnable run while that dialog is still open.
            ApplicationManager.getApplication().invokeLater({
                bulkPushDialog.currentState = BulkPushDialog.PushState.COMPLETED
                val title = if (force) "Force bulk push completed" else "Bulk push completed"
                bulkPushDialog.showPushResults(title, result.successFiles, result.failedFiles)
                bulkPushDialog.updateUIForCompletedState()
            }, ModalityState.stateForComponent(bulkPushDialog.rootPane))

        } catch (e: ProcessCanceledException) {
            // Cancellation shows no summary and only resets the dialog to the completed state.
            bulkPushDialog.LOG.info("Bulk push cancelled by user")
            ApplicationManager.getApplication().invokeLater({
                bulkPushDialog.currentState = BulkPushDialog.PushState.COMPLETED
                bulkPushDialog.updateUIForCompletedState()
            }, ModalityState.stateForComponent(bulkPushDialog.rootPane))
        } catch (e: Exception) {
            // Other failures show empty success and failure maps, so only the exception message in
            // the title explains the outcome.
            bulkPushDialog.LOG.error("Bulk push failed", e)
            ApplicationManager.getApplication().invokeLater({
                bulkPushDialog.currentState = BulkPushDialog.PushState.COMPLETED
                val title = if (force) "Force bulk push failed: ${e.message}" else "Bulk push failed: ${e.message}"
                bulkPushDialog.showPushResults(title, emptyMap(), emptyMap())
                bulkPushDialog.updateUIForCompletedState()
            }, ModalityState.stateForComponent(bulkPushDialog.rootPane))
        }
    }

    /**
     * Called by the platform on user cancel and schedules the same reset as the cancellation
     * catch.
     */
    override fun onCancel() {
        ApplicationManager.getApplication().invokeLater({
            bulkPushDialog.currentState = BulkPushDialog.PushState.COMPLETED
            bulkPushDialog.updateUIForCompletedState()
        }, ModalityState.stateForComponent(bulkPushDialog.rootPane))
    }
}
