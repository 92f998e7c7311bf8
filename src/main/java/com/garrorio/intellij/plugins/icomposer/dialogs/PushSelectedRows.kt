package com.garrorio.intellij.plugins.icomposer.dialogs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.garrorio.intellij.plugins.icomposer.common.ApiClient
import com.garrorio.intellij.plugins.icomposer.common.Environment
import com.garrorio.intellij.plugins.icomposer.services.PushService
import com.garrorio.intellij.plugins.icomposer.utils.HashUtils
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicator
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Pushes rows one at a time. A failing file is recorded and the loop goes on to the next.
 * Cancellation is checked before each file. Returns path to MD5 for successes and path to message
 * for failures.
 */
internal suspend fun CoroutineScope.pushSelectedRows(
    selectedRows: List<BulkPushDialog.FileRow>,
    indicator: ProgressIndicator,
    forcePush: Boolean,
    dialog: BulkPushDialog
): BulkPushDialog.PushResult {
    val successFiles = mutableMapOf<String, String>()
    val failedFiles = mutableMapOf<String, String>()
    
    selectedRows.forEachIndexed { index, fileRow ->
        if (!isActive) {
            throw CancellationException("Bulk push cancelled")
        }
        
        // Set before each file, so 4 rows give 0, 0.25, 0.5 and 0.75. An empty list goes straight
        // to 1.0.
        indicator.fraction = index.toDouble() / selectedRows.size
        indicator.text2 = "Processing ${index + 1} of ${selectedRows.size} files"
        
        val filePath = fileRow.filePath
        // Strips both kinds of separator and the extension: "a/b\\Calc.groovy" becomes "Calc".
        val fileName = filePath.substringAfterLast('/').substringAfterLast('\\').removeSuffix(".groovy")
        indicator.text = "${if (forcePush) "Force pushing" else "Pushing"} $fileName..."
        
        // Set push status to "Pushing" before starting the push
        ApplicationManager.getApplication().invokeLater({
            dialog.tableModel.updatePushStatus(filePath, "Pushing")
            dialog.fileTable.repaint()
        }, com.intellij.openapi.application.ModalityState.stateForComponent(dialog.getRootPane()))
        
        val file = File(fileRow.item.absolutePath)
        // A missing or unreadable file is pushed with empty content rather than failing here.
        val fileContent = try {
            if (file.exists()) file.readText() else ""
        } catch (e: Exception) {
            ""
        }
        // Any type other than "Function" (any case) is pushed as "api".
        val srcType = if (fileRow.type.equals("Function", ignoreCase = true)) "function" else "api"
        
        try {
            val envOverride = when (dialog.targetEnvironment) {
                BulkPushDialog.TargetEnvironment.TEST -> Environment.TEST
                BulkPushDialog.TargetEnvironment.PORTAL -> Environment.MC
            }
            
            dialog.bulkPushService.pushData(fileName, fileContent, srcType, file.toPath(), forcePush, envOverride)
            
            // The hash is of the content read above, which is what was sent.
            val currentMD5 = HashUtils.calculateMD5(fileContent)
            successFiles[filePath] = currentMD5
            dialog.failedResponses.remove(filePath)
            
            // Update diff status after successful push
            if (dialog.targetEnvironment == BulkPushDialog.TargetEnvironment.PORTAL) {
                // Only the diff status of the target environment is reset.
                fileRow.item.portalDiffStatus = com.garrorio.intellij.plugins.icomposer.models.BulkPushDiffStatus.UNCHANGED
            } else {
                fileRow.item.devDiffStatus = com.garrorio.intellij.plugins.icomposer.models.BulkPushDiffStatus.UNCHANGED
            }
            
            // Update status to Success
            ApplicationManager.getApplication().invokeLater({
                dialog.tableModel.updatePushStatus(filePath, "Success")
                dialog.tableModel.updateMessage(filePath, "")
                dialog.fileTable.repaint()
            }, com.intellij.openapi.application.ModalityState.stateForComponent(dialog.getRootPane()))
        } catch (e: Exception) {
            val errorMessage = e.message ?: "Unknown error"
            // Extract detailed error message from ApiException if available
            val detailedError = if (e is ApiClient.ApiException) {
                try {
                    val errorJson = Gson().fromJson(e.responseBody, JsonObject::class.java)
                    val messageElement = errorJson.get("message")
                    val detailedMessage = messageElement?.asString ?: e.responseBody
                    // Replace \n with actual newlines
                    detailedMessage.replace("\\n", "\n")
                } catch (jsonException: Exception) {
                    e.responseBody
                }
            } else if (e is PushService.CompileErrorException) {
                errorMessage
            } else {
                errorMessage
            }
            
            failedFiles[filePath] = errorMessage
            dialog.failedResponses[filePath] = detailedError
            
            // Update status and message to Failed
            ApplicationManager.getApplication().invokeLater({
                dialog.tableModel.updatePushStatus(filePath, "Failed")
                dialog.tableModel.updateMessage(filePath, errorMessage)
                dialog.fileTable.repaint()
            }, com.intellij.openapi.application.ModalityState.stateForComponent(dialog.getRootPane()))
        }
    }
    
    indicator.fraction = 1.0
    indicator.text = if (forcePush) "Force bulk push completed" else "Bulk push completed"
    indicator.text2 = "Processed ${selectedRows.size} files"
    
    return BulkPushDialog.PushResult(successFiles, failedFiles)
}
