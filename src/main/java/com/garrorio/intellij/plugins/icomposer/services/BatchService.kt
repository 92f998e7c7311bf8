/*
 * Lists batch jobs and their step items from the TEST side and saves one step back from the groovy
 * file open in the editor. saveCurrentBatchStepFromDev first saves the editor document and checks
 * the file's path layout. It then reads the step's response.json as the base object, swaps in the
 * file content, posts it, and rewrites response.json with the server's answer. response.json must
 * therefore exist, from an earlier persistStepResponse, before any save.
 */
package com.garrorio.intellij.plugins.icomposer.services

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.garrorio.intellij.plugins.icomposer.common.Environment
import com.garrorio.intellij.plugins.icomposer.models.BatchJobListResponse
import com.garrorio.intellij.plugins.icomposer.models.BatchStepItemVO
import com.garrorio.intellij.plugins.icomposer.utils.UrlUtils
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.extension

class BatchService(private val projectService: IComposerProjectService) {

    companion object {
        /**
         * Folder name that must sit at the folder-type position of a step file path.
         */
        private const val BATCH_FOLDER_NAME = "batch"
        /**
         * Sibling file beside each step file holding the last server copy of that step; saves read
         * it as their base.
         */
        private const val RESPONSE_FILE_NAME = "response.json"
    }

    private val gson = Gson()
    /**
     * Pretty-printed so response.json stays readable on disk.
     */
    private val prettyGson: Gson = GsonBuilder().setPrettyPrinting().create()

    suspend fun getBatchJobPagingList(
        pageIndex: Int,
        pageSize: Int,
        batchName: String = "",
        status: Int? = null,
        recordUsage: String = "",
        moduleId: Long? = null,
        groupId: Long? = null
    ): BatchJobListResponse {
        try {
            val config = projectService.getConfig()
            val targetUrl = config.testUrl

            val client = projectService.apiClient.createHttpClient(
                clientURL = null,
                clientToken = null,
                environmentOverride = Environment.TEST
            )

            // All filters go in the body, with unset ones sent as empty strings or nulls; paging
            // goes in the query string.
            val requestBody =
                mapOf(
                    "batchName" to batchName,
                    "status" to status,
                    "recordUsage" to recordUsage,
                    "moduleId" to moduleId,
                    "groupId" to groupId
                )

            val response = client.post(
                UrlUtils.getBatchJobListPagePath(targetUrl) + "?pageIndex=$pageIndex&pageSize=$pageSize",
                requestBody
            )
            val batchJobListResponse = gson.fromJson(response, BatchJobListResponse::class.java)
            // A missing page list becomes an empty one, so callers need no null check.
            batchJobListResponse.elementsInCurrentPage = batchJobListResponse.elementsInCurrentPage ?: emptyList()
            return batchJobListResponse
        } catch (e: Exception) {
            projectService.handleApiError(e)
            throw e
        }
    }

    suspend fun getBatchStepItems(batchId: Long): List<BatchStepItemVO> {
        try {
            val config = projectService.getConfig()
            val targetUrl = config.testUrl

            val client = projectService.apiClient.createHttpClient(
                clientURL = null,
                clientToken = null,
                environmentOverride = Environment.TEST
            )

            val response = client.get(UrlUtils.getBatchStepItemListPath(targetUrl) + "?batchId=$batchId")
            val listType = object : TypeToken<List<BatchStepItemVO>>() {}.type
            // A null parse result, such as from an empty body, becomes an empty list.
            return gson.fromJson<List<BatchStepItemVO>>(response, listType) ?: emptyList()
        } catch (e: Exception) {
            projectService.handleApiError(e)
            throw e
        }
    }

    suspend fun saveBatchStepItem(request: BatchStepItemVO): BatchStepItemVO {
        try {
            val config = projectService.getConfig()
            val targetUrl = config.testUrl

            val client = projectService.apiClient.createHttpClient(
                clientURL = null,
                clientToken = null,
                environmentOverride = Environment.TEST
            )

            // The whole step object is the body, and the server's answer is returned as the saved
            // step.
            val response = client.post(UrlUtils.getBatchStepItemSavePath(targetUrl), request)
            return gson.fromJson(response, BatchStepItemVO::class.java)
        } catch (e: Exception) {
            projectService.handleApiError(e)
            throw e
        }
    }

    suspend fun saveCurrentBatchStepFromDev() {
        val project = projectService.project

        // Uses the first selected editor file, read inside a read action; no selection is an
        // error.
        val currentFile = ApplicationManager.getApplication().runReadAction<com.intellij.openapi.vfs.VirtualFile?> {
            FileEditorManager.getInstance(project).selectedFiles.firstOrNull()
        } ?: throw IllegalArgumentException("No active file found in editor")

        // Unsaved edits are flushed to disk first, because the content sent is read from the file,
        // not from the editor.
        saveFileIfNeeded(currentFile)

        val workspacePath = project.basePath ?: throw IllegalArgumentException("Workspace path not found")
        val pathContext = parseBatchPath(currentFile.path, workspacePath)
        val stepFilePath = pathContext.filePath
        // parseBatchPath already rejects non-groovy names, so this repeats that check on the
        // resolved path.
        val isGroovyFile = stepFilePath.extension == "groovy"

        if (!isGroovyFile) {
            throw IllegalArgumentException("Only .groovy batch step file is supported")
        }

        val content = Files.readString(stepFilePath)
        // 从 response.json 获取本步骤 step 基础信息
        val responsePath = stepFilePath.parent.resolve(RESPONSE_FILE_NAME)
        // A missing and an unparsable response.json both end here; the file has to exist from an
        // earlier load or save.
        val baseStep = readStepResponse(responsePath)
            ?: throw IllegalArgumentException("Batch response file not found beside code: $responsePath. Please run 'Load Batch' first.")
        // The stored step is sent back with the file's content; a missing itemName falls back to
        // the file name without ".groovy".
        val payload = baseStep.copy(content = content, itemName = baseStep.itemName ?: pathContext.fileName)

        val saved = saveBatchStepItem(payload)
        // response.json is replaced with the server's answer so the next save starts from it.
        persistStepResponse(
            filePath = stepFilePath,
            stepItem = saved
        )
        projectService.showNotification("Batch step saved successfully: ${saved.itemName ?: pathContext.fileName}")
        projectService.log("Saved batch step: batchId=${saved.batchId}, stepId=${saved.stepId}, item=${saved.itemName}")
    }

    /**
     * Write failures are only logged, leaving any older response.json in place.
     */
    fun persistStepResponse(filePath: Path, stepItem: BatchStepItemVO) {
        try {
            val responsePath = filePath.parent.resolve(RESPONSE_FILE_NAME)
            Files.writeString(responsePath, prettyGson.toJson(stepItem), StandardCharsets.UTF_8)
        } catch (e: Exception) {
            projectService.log("Failed to persist batch step response for ${filePath}: ${e.message}")
        }
    }

    private fun saveFileIfNeeded(currentFile: com.intellij.openapi.vfs.VirtualFile) {
        val app = ApplicationManager.getApplication()
        val fileDocumentManager = FileDocumentManager.getInstance()
        val document = app.runReadAction<com.intellij.openapi.editor.Document?> {
            fileDocumentManager.getDocument(currentFile)
        } ?: return

        // invokeAndWait runs the save on the event dispatch thread and waits for it; a document
        // with no unsaved changes is left alone.
        app.invokeAndWait {
            if (fileDocumentManager.isDocumentUnsaved(document)) {
                fileDocumentManager.saveDocument(document)
            }
        }
    }

    /**
     * Take <workspace>/src/dev/Platform/G1/batch/Job/step1/run.groovy: src is at 0 with a prefix
     * offset of 1, so at least 8 segments are needed. Segment 4 must be "batch", and segment 7,
     * "run.groovy", gives the file name "run".
     */
    private fun parseBatchPath(fileAbsolutePath: String, workspacePath: String): BatchPathContext {
        val filePath = Paths.get(fileAbsolutePath)
        val workspaceFolder = Paths.get(workspacePath)
        // Path.startsWith compares whole name elements, so a sibling folder that merely shares a
        // name prefix does not pass.
        if (!filePath.startsWith(workspaceFolder)) {
            throw IllegalArgumentException("File is not part of current workspace")
        }

        val relative = workspaceFolder.relativize(filePath)
        val segments = relative.map { it.toString() }
        // The first "src" segment anchors every index below.
        val srcIdx = segments.indexOf("src")
        if (srcIdx < 0) {
            throw IllegalArgumentException("Invalid batch path: expected under src/")
        }

        // An optional dev or bizasset folder after src shifts each later index by one.
        val prefixOffset = if (segments.getOrNull(srcIdx + 1) == "dev" || segments.getOrNull(srcIdx + 1) == "bizasset") 1 else 0
        // Without the optional folder, seven segments from src are the minimum. Longer paths pass,
        // but only the segment at the file index is checked and named.
        val expectedMinSize = srcIdx + 7 + prefixOffset
        if (segments.size < expectedMinSize) {
            throw IllegalArgumentException("Invalid batch path. Expected src/(dev|bizasset)?/{level}/{group}/batch/{batchName}/{stepFolder}/{file}.groovy")
        }

        val folderType = segments[srcIdx + 3 + prefixOffset]
        val fileNameWithExt = segments[srcIdx + 6 + prefixOffset]
        if (folderType != BATCH_FOLDER_NAME) {
            throw IllegalArgumentException("Current file is not under '$BATCH_FOLDER_NAME' folder")
        }
        if (!fileNameWithExt.endsWith(".groovy")) {
            throw IllegalArgumentException("Only .groovy batch step file is supported")
        }

        return BatchPathContext(
            filePath = filePath,
            fileName = fileNameWithExt.removeSuffix(".groovy")
        )
    }

    /**
     * Returns null both when the file is absent and when it cannot be parsed, logging only the
     * parse case.
     */
    private fun readStepResponse(responsePath: Path): BatchStepItemVO? {
        if (!Files.exists(responsePath)) {
            return null
        }
        return try {
            gson.fromJson(Files.readString(responsePath), BatchStepItemVO::class.java)
        } catch (e: Exception) {
            projectService.log("Failed to parse batch response $responsePath: ${e.message}")
            null
        }
    }

    /**
     * Carries only the parsed path and the bare file name back to the caller.
     */
    private data class BatchPathContext(
        val filePath: Path,
        val fileName: String
    )
}
