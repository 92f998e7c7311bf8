package com.garrorio.intellij.plugins.icomposer.dialogs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.garrorio.intellij.plugins.icomposer.common.ApiClient
import com.garrorio.intellij.plugins.icomposer.common.Environment
import com.garrorio.intellij.plugins.icomposer.services.BulkPushService
import com.garrorio.intellij.plugins.icomposer.services.PushService
import com.garrorio.intellij.plugins.icomposer.utils.HashUtils
import java.io.File
import java.util.concurrent.CancellationException

/**
 * The body of BulkPushService.performBulkPush: pushes rows one at a time. A failing file is
 * recorded and the loop goes on to the next. shouldStop is checked before each file. Row status,
 * message and progress go out through the callbacks. Returns path to MD5 for successes and path to
 * message for failures.
 */
internal suspend fun BulkPushService.pushSelectedRows(
    selectedRows: List<BulkPushDialog.FileRow>,
    environment: BulkPushService.Environment,
    forcePush: Boolean,
    shouldStop: () -> Boolean,
    onStatusChanged: (filePath: String, status: String) -> Unit,
    onMessageUpdated: (filePath: String, message: String) -> Unit,
    onProgress: (fraction: Double, text: String) -> Unit
): BulkPushDialog.PushResult {
    val successFiles = mutableMapOf<String, String>()
    val failedFiles = mutableMapOf<String, String>()
    
    selectedRows.forEachIndexed { index, fileRow ->
        if (shouldStop()) {
            throw CancellationException("Bulk push cancelled")
        }
        
        val filePath = fileRow.filePath
        // Strips both kinds of separator and the extension: "a/b\\Calc.groovy" becomes "Calc".
        val fileName = filePath.substringAfterLast('/').substringAfterLast('\\').removeSuffix(".groovy")
        // Set before each file, so 4 rows give 0, 0.25, 0.5 and 0.75. An empty list goes straight
        // to 1.0.
        onProgress(index.toDouble() / selectedRows.size, "${if (forcePush) "Force pushing" else "Pushing"} $fileName...")
        
        // Set push status to "Pushing" before starting the push
        onStatusChanged(filePath, "Pushing")
        
        val file = File(fileRow.item.absolutePath)
        // A missing or unreadable file keeps its read error, which fails its row below instead of
        // pushing empty content.
        val fileContent = runCatching { file.readText() }
        // Any type other than "Function" (any case) is pushed as "api".
        val srcType = if (fileRow.type.equals("Function", ignoreCase = true)) "function" else "api"
        
        try {
            val envOverride = when (environment) {
                BulkPushService.Environment.TEST -> Environment.TEST
                BulkPushService.Environment.PORTAL -> Environment.MC
            }
            
            pushData(fileName, fileContent.getOrThrow(), srcType, file.toPath(), forcePush, envOverride)
            
            // The hash is of the content read above, which is what was sent.
            val currentMD5 = HashUtils.calculateMD5(fileContent.getOrThrow())
            successFiles[filePath] = currentMD5
            
            // Update diff status after successful push
            if (environment == BulkPushService.Environment.PORTAL) {
                // Only the diff status of the target environment is reset.
                fileRow.item.portalDiffStatus = com.garrorio.intellij.plugins.icomposer.models.BulkPushDiffStatus.UNCHANGED
            } else {
                fileRow.item.devDiffStatus = com.garrorio.intellij.plugins.icomposer.models.BulkPushDiffStatus.UNCHANGED
            }
            
            // Update status to Success
            onStatusChanged(filePath, "Success")
            onMessageUpdated(filePath, "")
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
            
            // Update status and message to Failed; the message is the detailed one that View
            // Error Details shows.
            onStatusChanged(filePath, "Failed")
            onMessageUpdated(filePath, detailedError)
        }
    }
    
    onProgress(1.0, if (forcePush) "Force bulk push completed" else "Bulk push completed")
    
    return BulkPushDialog.PushResult(successFiles, failedFiles)
}
