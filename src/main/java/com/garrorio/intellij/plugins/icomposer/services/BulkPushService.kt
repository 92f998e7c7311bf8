/*
 * Pushes source items to a server through a PushService built on the shared project service,
 * running all work on the IO dispatcher. saveAll pushes a list in order, guesses each item's type
 * from its name, and records failures instead of stopping. pushData forwards a single push and
 * turns the force flag into a metadata-version choice. performBulkPush hands dialog rows to
 * pushSelectedRows and returns its result. saveAll and pushData log failures that escape them and
 * rethrow.
 */
package com.garrorio.intellij.plugins.icomposer.services

import com.garrorio.intellij.plugins.icomposer.common.Environment as ServerEnvironment
import com.garrorio.intellij.plugins.icomposer.dialogs.BulkPushDialog
import com.garrorio.intellij.plugins.icomposer.dialogs.pushSelectedRows
import com.garrorio.intellij.plugins.icomposer.models.SourceCodeItem
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BulkPushService(private val projectService: IComposerProjectService) {
    
    private val LOG = Logger.getInstance(BulkPushService::class.java)
    /**
     * Every push made by this class goes through this instance, which shares the constructor's
     * project service.
     */
    private val pushService = PushService(projectService)
    
    /**
     * Push all given files in bulk
     */
    suspend fun saveAll(
        items: List<SourceCodeItem>,
        progressCallback: (current: Int, total: Int) -> Unit
    ): BulkPushResult = withContext(Dispatchers.IO) {
        try {
            LOG.info("Starting bulk push for ${items.size} files")
            
            val failedFiles = mutableListOf<FailedFile>()
            var successCount = 0
            
            // Items are pushed one at a time in list order. The callback fires after every item,
            // whether it succeeded or failed, so three items give (1,3), (2,3), (3,3). An empty
            // list gives no callbacks and a 0/0 result.
            items.forEachIndexed { index, item ->
                try {
                    // Determine file type from path
                    val fileType = determineFileTypeFromPath(item.name)
                    
                    // A null content is pushed as an empty string. This path never passes force or
                    // an environment, so PushService's own defaults apply.
                    pushService.pushData(
                        name = item.name,
                        content = item.content ?: "",
                        type = fileType,
                        filePath = null
                    )
                    
                    successCount++
                    LOG.info("Successfully pushed file: ${item.name}")
                } catch (e: Exception) {
                    // One failing item does not stop the loop. An exception without a message is
                    // recorded as "Unknown error".
                    val errorMessage = e.message ?: "Unknown error"
                    failedFiles.add(FailedFile(item.name, errorMessage))
                    LOG.error("Failed to push file: ${item.name}", e)
                }
                
                // Update progress
                progressCallback(index + 1, items.size)
            }
            
            // failedCount is taken from the size of the failure list, so successCount plus
            // failedCount equals items.size.
            BulkPushResult(
                successCount = successCount,
                failedCount = failedFiles.size,
                failedFiles = failedFiles
            ).also {
                LOG.info("Bulk push completed: ${it.successCount} successful, ${it.failedCount} failed")
            }
        } catch (e: Exception) {
            // Per-item errors are already caught inside the loop, so this only sees errors raised
            // outside the per-item try.
            LOG.error("Bulk push failed", e)
            throw e
        }
    }
    
    /**
     * Push data with specified type
     */
    suspend fun pushData(
        name: String,
        content: String,
        type: String,
        filePath: Path? = null,
        force: Boolean = false,
        environmentOverride: ServerEnvironment = ServerEnvironment.TEST
    ) = withContext(Dispatchers.IO) {
        try {
            LOG.info("Pushing $type: $name")
            // The type is lowercased before pushing, and force keeps the server's Version instead
            // of the one in the local metadata.
            val result = pushService.pushData(
                name = name,
                content = content,
                type = type.lowercase(),
                filePath = filePath,
                useMetadataVersion = !force,
                environmentOverride = environmentOverride
            )
            // The push result is only logged here and is not returned to the caller.
            LOG.info("Successfully pushed $type: $name with ID: ${result.id}")
        } catch (e: Exception) {
            LOG.error("Failed to push $type: $name", e)
            throw e
        }
    }
    
    /**
     * Pushes the dialog's rows to TEST (Dev) or MC (Portal) one by one (see pushSelectedRows).
     */
    internal suspend fun performBulkPush(
        project: Project,
        rows: List<BulkPushDialog.FileRow>,
        environment: Environment,
        forcePush: Boolean,
        shouldStop: () -> Boolean,
        onStatusChanged: (filePath: String, status: String) -> Unit,
        onMessageUpdated: (filePath: String, message: String) -> Unit,
        onProgress: (fraction: Double, text: String) -> Unit
    ): BulkPushDialog.PushResult = withContext(Dispatchers.IO) {
        LOG.info("Bulk pushing ${rows.size} files of ${project.name} to $environment")
        // The project is used only for its name in the log line. The result comes straight from
        // pushSelectedRows.
        pushSelectedRows(rows, environment, forcePush, shouldStop, onStatusChanged, onMessageUpdated, onProgress)
    }

    /**
     * Determine file type from file path
     */
    fun determineFileTypeFromPath(filePath: String): String {
        // The checks run in order, so a name containing both "/api/" and "/function/" becomes
        // "api". Matching ignores case and accepts either separator: "src\Function\x.js" gives
        // "function".
        return when {
            filePath.contains("/api/", ignoreCase = true) || 
            filePath.contains("\\api\\", ignoreCase = true) -> "api"
            
            filePath.contains("/function/", ignoreCase = true) || 
            filePath.contains("\\function\\", ignoreCase = true) -> "function"
            
            else -> "api"  // Default to api type
        }
    }
    
    /**
     * Returned by saveAll. failedFiles pairs each failed item's name with its error message.
     */
    data class BulkPushResult(
        val successCount: Int,
        val failedCount: Int,
        val failedFiles: List<FailedFile>
    )
    
    data class FailedFile(
        val name: String,
        val error: String
    )

    /**
     * Selects the push target for performBulkPush. This enum is distinct from the
     * ServerEnvironment that pushData takes.
     */
    enum class Environment { TEST, PORTAL }
}
