package com.garrorio.intellij.plugins.icomposer.services

import com.garrorio.intellij.plugins.icomposer.models.BatchJobElementVO
import com.garrorio.intellij.plugins.icomposer.utils.FileUtils
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Paths

class ReloadService(
    private val projectService: IComposerProjectService,
    private val apiService: ApiService,
    private val batchService: BatchService,
) {
    /**
     * Reloads all batches from the IComposer server and syncs step items as `.groovy` files.
     */
    suspend fun reloadAllBatches() {
        val project = projectService.project
        val basePath = project.basePath ?: run {
            projectService.showErrorNotification("No project directory found")
            return
        }

        val rootSrcPath = Paths.get(basePath, "src", "dev").toFile()
        if (!rootSrcPath.exists()) {
            rootSrcPath.mkdirs()
        }

        initIgnore(basePath)

        val groups = try {
            apiService.getAllGroups()
        } catch (e: Exception) {
            projectService.showErrorNotification("Failed to load groups for batch loading: ${e.message}", e)
            return
        }
        // If two groups share a groupId, the later one wins.
        val groupMap = groups.associateBy { it.groupId }

        val allBatchJobs = mutableListOf<BatchJobElementVO>()
        val pageSize = 200
        var pageIndex = 1
        // Starting at Int.MAX_VALUE keeps the loop running until the server reports a page count,
        // returns an empty page or sends a short page.
        var totalPages = Int.MAX_VALUE

        while (pageIndex <= totalPages) {
            val response = try {
                batchService.getBatchJobPagingList(pageIndex, pageSize)
            } catch (e: Exception) {
                projectService.showErrorNotification("Failed to load batch list page $pageIndex: ${e.message}", e)
                // A failed page aborts the whole reload, and no files have been written yet
                // because writing starts only after paging.
                return
            }

            val currentPage = response.elementsInCurrentPage ?: emptyList()
            if (pageIndex == 1) {
                projectService.log(
                    "Batch list total elements: ${response.totalElements}, total pages: ${response.totalPages}"
                )
            }
            if (currentPage.isEmpty()) {
                break
            }
            allBatchJobs += currentPage

            // A non-positive totalPages counts as unknown, so a page shorter than pageSize is then
            // taken as the last one.
            if (response.totalPages > 0) {
                totalPages = response.totalPages
            } else if (currentPage.size < pageSize) {
                // Fallback when totalPages is missing/unknown.
                break
            }

            pageIndex += 1
            // The loop stops after 1000 pages (200,000 jobs at 200 per page) so a server that
            // never ends the list cannot loop forever.
            if (pageIndex > 1000) {
                projectService.log(
                    "Reached safety page limit while loading batches, stopping at page ${pageIndex - 1}"
                )
                break
            }
        }

        if (allBatchJobs.isEmpty()) {
            projectService.showNotification("No batch jobs found on server")
            return
        }

        var savedFileCount = 0
        val failedBatches = mutableListOf<String>()

        allBatchJobs.forEachIndexed { batchIndex, batch ->
            val batchId = batch.id
            // The name falls back to jobName, then the id, then the list position, so even skipped
            // batches can be named in the failure list.
            val batchName = batch.batchName?.takeIf { it.isNotBlank() }
                ?: batch.jobName?.takeIf { it.isNotBlank() }
                ?: batchId?.let { "batch-$it" }
                ?: "batch-$batchIndex"

            if (batchId == null) {
                projectService.log("Skipping batch $batchName because Id is null")
                failedBatches += batchName
                return@forEachIndexed
            }

            val levelFolder = batch.recordUsage?.let { FOLDER_MAPPING[it.toString()] }
            if (levelFolder == null) {
                projectService.log(
                    "Skipping batch $batchName because RecordUsage=${batch.recordUsage} is unsupported"
                )
                failedBatches += batchName
                return@forEachIndexed
            }

            val group = batch.groupId?.let { groupMap[it] }
            if (group == null) {
                projectService.log(
                    "Skipping batch $batchName because groupId=${batch.groupId} has no group mapping"
                )
                failedBatches += batchName
                return@forEachIndexed
            }

            val stepItems = try {
                batchService.getBatchStepItems(batchId)
            } catch (e: Exception) {
                projectService.log(
                    "Failed loading step items for batch $batchName($batchId): ${e.message}"
                )
                failedBatches += batchName
                return@forEachIndexed
            }

            // A batch with no step items is logged but not counted as failed.
            if (stepItems.isEmpty()) {
                projectService.log("No batch step items found for $batchName($batchId)")
                return@forEachIndexed
            }

            val groupCode = sanitizePathSegment(group.code)
            val batchFolder = sanitizePathSegment(batchName)

            stepItems.forEachIndexed { stepIndex, stepItem ->
                val itemName = stepItem.itemName?.takeIf { it.isNotBlank() } ?: "item-$stepIndex"
                val itemFolder = sanitizePathSegment(itemName)
                // The step key prefix keeps folders apart when item names repeat, and falls back
                // to the position when both ids are null.
                val stepKey = stepItem.stepId ?: stepItem.id ?: stepIndex.toLong()
                val stepDir = sanitizePathSegment("${stepKey}_$itemName")
                val stepContent = stepItem.content
                if (stepContent == null) {
                    projectService.log(
                        "Batch step item has null content, writing empty file: batch=$batchName, item=$itemName"
                    )
                }

                // With stepKey 12 and item "load", and sanitizing leaving them unchanged, this
                // gives .../batch/<batchFolder>/12_load/load.groovy.
                val dirPath = Paths.get(
                    rootSrcPath.toString(),
                    levelFolder,
                    groupCode,
                    "batch",
                    batchFolder,
                    stepDir
                ).toString()

                val filePath = Paths.get(dirPath, "$itemFolder.groovy").toString()
                FileUtils.createDirectoryIfNotExists(Paths.get(dirPath).parent.toString())
                FileUtils.createDirectoryIfNotExists(dirPath)
                // Null content is written as an empty file, so every step still gets a file.
                FileUtils.writeToFile(filePath, stepContent.orEmpty())
                batchService.persistStepResponse(Paths.get(filePath), stepItem)
                savedFileCount++
            }

            projectService.log("Loaded ${stepItems.size} step items for batch $batchName($batchId)")
        }

        // The virtual file system refresh runs later on the UI thread so the IDE sees the files
        // written outside it.
        ApplicationManager.getApplication().invokeLater {
            val virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(rootSrcPath)
            virtualFile?.refresh(false, true)
        }

        if (failedBatches.isNotEmpty()) {
            // The joined failure list is cut to 300 characters to keep the notification short.
            projectService.showErrorNotification(
                "Batch load completed with errors. Failed: ${failedBatches.joinToString().take(300)}"
            )
        } else {
            projectService.showNotification(
                "Loaded ${allBatchJobs.size} batches, saved $savedFileCount files"
            )
        }
    }

    /**
     * Runs the traditional reload without restricting it to specific modules.
     */
    suspend fun reloadAllCodeTraditional(project: Project) {
        reloadAllCodeTraditional(project, emptyList())
    }
}
