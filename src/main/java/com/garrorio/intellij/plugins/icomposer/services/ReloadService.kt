/*
 * Pulls Groovy code and related data from the remote server into the project's src/dev or
 * src/bizasset tree, either for every level at once or for the file open in the editor. Bulk dev
 * reloads hand each level folder to per-type task objects that run side by side. They share error
 * lists and a synchronized conflict list, which is shown in a dialog once all writes end.
 * Multi-branch reloads decide per file from stored hashes whether to write, skip or defer it, then
 * fill in levels the response did not cover. Single-file reloads read disk content, compare it
 * with the remote text, offer a diff, and only then write, refresh the editor and update metadata
 * or hashes.
 */
package com.garrorio.intellij.plugins.icomposer.services

import com.garrorio.intellij.plugins.icomposer.dialogs.ReloadConflictsDialog
import com.garrorio.intellij.plugins.icomposer.diff.SmartDiffHandler
import com.garrorio.intellij.plugins.icomposer.models.ApiDetail
import com.garrorio.intellij.plugins.icomposer.models.BatchJobElementVO
import com.garrorio.intellij.plugins.icomposer.models.GroupConfigurationItem
import com.garrorio.intellij.plugins.icomposer.models.ModuleInfo
import com.garrorio.intellij.plugins.icomposer.models.ReloadConflictItem
import com.garrorio.intellij.plugins.icomposer.settings.CodeSource
import com.garrorio.intellij.plugins.icomposer.utils.FileUtils
import com.garrorio.intellij.plugins.icomposer.utils.HashUtils
import com.garrorio.intellij.plugins.icomposer.utils.MetadataPathUtils
import com.google.gson.Gson
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Collections
import kotlin.io.path.extension
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking

/**
 * Each service field is read from projectService once, when this object is built. The three
 * internal ones can be read by other code in the same module, while batchService stays private to
 * this class.
 */
class ReloadService(internal val projectService: IComposerProjectService) {

    private val gson = Gson()
    internal val apiService: ApiService = projectService.apiService
    internal val functionService: FunctionService = projectService.functionService
    internal val dataModelService: DataModelService = projectService.dataModelService
    private val batchService: BatchService = projectService.batchService

    companion object {
        private const val SUPPORTED_FILE_EXTENSION = "groovy"
        private const val API_FOLDER_NAME = "api"
        private const val FUNCTION_FOLDER_NAME = "function"
        private const val MODEL_FOLDER_NAME = "model"
        private const val BATCH_FOLDER_NAME = "batch"
        private const val GROOVY_RESTFUL_GROUP = "groovy-restful"
        private const val GROOVY_FUNCTION_GROUP = "groovy-function"
        private const val SRC_DIRECTORY = "src"
        private const val GITIGNORE_FILE = ".gitignore"
        private const val GITIGNORE_TEMP_FILE = ".gitignore.txt"

        // Level code -> folder name
        private val FOLDER_MAPPING = mapOf(
            "2" to "Platform",
            "3" to "BusinessCore",
            "4" to "BusinessRegion",
            "5" to "Tenant"
        )

        private val SUPPORTED_ICMP_GROUPS = listOf("groovy-function", "groovy-restful")

        // Folder name -> level code
        private val LEVEL_TO_RECORD_USAGE = mapOf(
            "Platform" to 2,
            "BusinessCore" to 3,
            "BusinessRegion" to 4,
            "Tenant" to 5
        )
    }

    /**
     * Creates the project's .gitignore only when none exists, so an existing one is never touched.
     * The text goes first into .gitignore.txt and is then renamed, so the final name only appears
     * once the content is fully written. On any failure the temporary file is removed. I/O and
     * security errors are wrapped in RuntimeException; every other exception, including the one
     * thrown for a failed rename, is rethrown unchanged.
     */
    private fun initIgnore(rootPath: String) {
        val finalGitignorePath = File(rootPath, GITIGNORE_FILE)
        if (finalGitignorePath.exists()) return

        val gitignorePath = File(rootPath, GITIGNORE_TEMP_FILE)

        try {
            val ignoreData =
                "node_modules\nlib\ndoc\nconfig\nsdk\npom.xml\n.idea\n.vscode\n.metadata"

            gitignorePath.writeText(ignoreData)

            // File.renameTo reports failure by returning false rather than throwing, so the false
            // result is turned into an exception here to reach the cleanup below.
            if (!gitignorePath.renameTo(finalGitignorePath)) {
                throw RuntimeException(
                    "Failed to rename ${gitignorePath.path} to ${finalGitignorePath.path}. " +
                            "Target file may already exist or insufficient permissions."
                )
            }
        } catch (e: Exception) {
            // Only the temporary file is deleted; a .gitignore that already exists at the target
            // is left alone.
            if (gitignorePath.exists()) {
                try {
                    gitignorePath.delete()
                } catch (deleteException: Exception) {
                    projectService.log("Failed to clean up temporary file ${gitignorePath.path}: ${deleteException.message}")
                }
            }

            // The catch also receives the RuntimeException thrown above for a failed rename, which
            // takes the else branch and keeps its own message.
            when (e) {
                is IOException -> {
                    throw RuntimeException("I/O error while creating .gitignore file: ${e.message}", e)
                }

                is SecurityException -> {
                    throw RuntimeException("Insufficient permissions to create .gitignore file in $rootPath", e)
                }

                else -> {
                    throw e
                }
            }
        }
    }

    /**
     * Makes a name usable as one directory segment. It trims the ends, turns each of \ / : * ? " <
     * > | into an underscore, and then deletes all whitespace. Example: " My Job/v2 " becomes "My
     * Job/v2", then "My Job_v2", then "MyJob_v2". A value that is empty or all spaces becomes
     * "unnamed".
     */
    private fun sanitizePathSegment(value: String): String {
        return value.trim()
            .replace(Regex("[\\\\/:*?\"<>|]"), "_")
            .replace(Regex("\\s+"), "")
            .ifBlank { "unnamed" }
    }

    /**
     * Reloads data models for all four levels under src/dev and does not write .gitignore. The
     * modules list goes to the model block unchanged; the callers treat an empty list as no
     * filter. A failure in getAllGroups is not caught here and leaves this method with no
     * notification.
     */
    suspend fun reloadAllModels(modules: List<ModuleInfo> = emptyList()) {
        val project = projectService.project
        // 收集错误模块名及原因
        val errorModelFiles = mutableListOf<String>()

        val rootPath = project.basePath
        if (rootPath == null) {
            projectService.showErrorNotification("No project directory found")
            return
        }

        // 获取当前项目src目录（不指定具体模块和分组）
        val rootSrcPath = Paths.get(rootPath, SRC_DIRECTORY, "dev").toFile().apply {
            if (!exists()) mkdirs()
        }

        // 获取所有层级的文件夹信息
        val foldersToProcess = listOf(
            FolderInfo("Platform", 2),
            FolderInfo("BusinessCore", 3),
            FolderInfo("BusinessRegion", 4),
            FolderInfo("Tenant", 5)
        )

        // 获取所有组信息
        val groups = apiService.getAllGroups()
        projectService.log("Loading models for ${foldersToProcess.size} levels...")

        // runBlocking holds the current thread until the model block returns, so errorModelFiles
        // is complete before it is checked below.
        runBlocking {
            reloadAllModelsLevels(foldersToProcess, rootSrcPath, this@ReloadService, groups, errorModelFiles, modules)
        }

        // 刷新文件系统
        ApplicationManager.getApplication().invokeLater {
            // invokeLater queues this for the UI thread. It then does a synchronous, recursive
            // refresh of src/dev so the IDE sees the files written outside its virtual file
            // system.
            val virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(rootSrcPath)
            virtualFile?.refresh(false, true)
        }

        // The error summary lists the names that the model block put into errorModelFiles.
        if (errorModelFiles.isNotEmpty()) {
            projectService.showErrorNotification("Completed with errors in Model: ${errorModelFiles.joinToString()}")
        } else {
            projectService.showNotification("All models loaded successfully!")
        }
    }

    /**
     * Reloads all batches from the IComposer server and syncs step items as `.groovy` files.
     */
    suspend fun reloadAllBatches() {
        val project = projectService.project
        // Without a project base path nothing is created and no request is sent.
        val basePath = project.basePath ?: run {
            projectService.showErrorNotification("No project directory found")
            return
        }

        val rootSrcPath = Paths.get(basePath, "src", "dev").toFile()
        if (!rootSrcPath.exists()) {
            rootSrcPath.mkdirs()
        }

        // This runs before any network call, so a failed .gitignore write stops the batch load
        // with the exception from initIgnore.
        initIgnore(basePath)

        // If groups cannot be loaded, the method returns before any batch page is fetched.
        val groups = try {
            apiService.getAllGroups()
        } catch (e: Exception) {
            projectService.showErrorNotification("Failed to load groups for batch loading: ${e.message}", e)
            return
        }
        // Groups are keyed by groupId so each batch can find its group code in one lookup. If two
        // groups share an id, the later one in the list wins.
        val groupMap = groups.associateBy { it.groupId }

        val allBatchJobs = mutableListOf<BatchJobElementVO>()
        val pageSize = 200
        var pageIndex = 1
        // totalPages starts unbounded and is replaced by the server's count once a page reports
        // one.
        var totalPages = Int.MAX_VALUE

        // Paging stops on an empty page, after the reported last page, after a short page when no
        // count is reported, or after page 1000. Example: 450 elements at 200 per page report 3
        // pages. Pages 1, 2 and 3 return 200, 200 and 50 jobs, and pageIndex 4 ends the loop.
        while (pageIndex <= totalPages) {
            // A failure on any page ends the whole method. Jobs already fetched are dropped and no
            // files are written.
            val response = try {
                batchService.getBatchJobPagingList(pageIndex, pageSize)
            } catch (e: Exception) {
                projectService.showErrorNotification("Failed to load batch list page $pageIndex: ${e.message}", e)
                return
            }

            // A null element list counts as empty, which ends paging at the check just below.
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

            // When the count is missing or zero, only a page shorter than pageSize marks the end.
            // Example: 200 jobs and then 50 jobs stops after the second page.
            if (response.totalPages > 0) {
                totalPages = response.totalPages
            } else if (currentPage.size < pageSize) {
                // Fallback when totalPages is missing/unknown.
                break
            }

            pageIndex += 1
            // The counter has already moved past the last page fetched, so the log reports
            // pageIndex - 1. Reaching 1001 stops after page 1000.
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

        // savedFileCount counts written step files, not batches. failedBatches holds display names
        // of batches skipped for missing id, level or group, or for a failed step fetch.
        var savedFileCount = 0
        val failedBatches = mutableListOf<String>()

        allBatchJobs.forEachIndexed { batchIndex, batch ->
            val batchId = batch.id
            // The display name prefers batchName, then jobName, then "batch-<id>", then
            // "batch-<index>". Example: a blank batchName, jobName "Nightly" and id 7 give
            // "Nightly". It also becomes the batch folder name after sanitizing.
            val batchName = batch.batchName?.takeIf { it.isNotBlank() }
                ?: batch.jobName?.takeIf { it.isNotBlank() }
                ?: batchId?.let { "batch-$it" }
                ?: "batch-$batchIndex"

            // A batch without an id cannot be asked for its step items, so it is counted as failed
            // and the loop moves on.
            if (batchId == null) {
                projectService.log("Skipping batch $batchName because Id is null")
                failedBatches += batchName
                return@forEachIndexed
            }

            // The level code is turned into a string to look up its folder. Example: recordUsage 3
            // maps to "BusinessCore", while 1, 6 or null find nothing, and the batch is counted as
            // failed.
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

            // A step-item fetch error fails only this batch. The loop then goes on to the next
            // batch.
            val stepItems = try {
                batchService.getBatchStepItems(batchId)
            } catch (e: Exception) {
                projectService.log(
                    "Failed loading step items for batch $batchName($batchId): ${e.message}"
                )
                failedBatches += batchName
                return@forEachIndexed
            }

            // An empty step list is logged but not counted as a failure, so it does not appear in
            // the error notification.
            if (stepItems.isEmpty()) {
                projectService.log("No batch step items found for $batchName($batchId)")
                return@forEachIndexed
            }

            // The group code and batch name become directory names, so they are sanitized first.
            // The step and item names are sanitized one by one below.
            val groupCode = sanitizePathSegment(group.code)
            val batchFolder = sanitizePathSegment(batchName)

            // Each step becomes
            // src/dev/{level}/{groupCode}/batch/{batchFolder}/{stepKey}_{itemName}/{itemName}.groovy,
            // with every segment sanitized. Example: BusinessCore, group "ord", batch "Nightly
            // Sync", step 12 and item "load data" give
            // src/dev/BusinessCore/ord/batch/NightlySync/12_loaddata/loaddata.groovy.
            stepItems.forEachIndexed { stepIndex, stepItem ->
                val itemName = stepItem.itemName?.takeIf { it.isNotBlank() } ?: "item-$stepIndex"
                val itemFolder = sanitizePathSegment(itemName)
                // The step key uses stepId, then id, then the item's position in the list. Two
                // items with the same key and name resolve to the same file, and the later one is
                // what stays on disk.
                val stepKey = stepItem.stepId ?: stepItem.id ?: stepIndex.toLong()
                val stepDir = sanitizePathSegment("${stepKey}_$itemName")
                // Null content is only logged here. orEmpty() below still writes an empty file, so
                // the step keeps its place in the folder tree.
                val stepContent = stepItem.content
                if (stepContent == null) {
                    projectService.log(
                        "Batch step item has null content, writing empty file: batch=$batchName, item=$itemName"
                    )
                }

                val dirPath = Paths.get(
                    rootSrcPath.toString(),
                    levelFolder,
                    groupCode,
                    "batch",
                    batchFolder,
                    stepDir
                ).toString()

                val filePath = Paths.get(dirPath, "$itemFolder.groovy").toString()
                // The batch folder is created before the step folder inside it.
                FileUtils.createDirectoryIfNotExists(Paths.get(dirPath).parent.toString())
                FileUtils.createDirectoryIfNotExists(dirPath)
                // The file is written before persistStepResponse is given its path. These calls
                // are not caught inside the loop, so an exception here ends the whole method
                // before the refresh and the summary.
                FileUtils.writeToFile(filePath, stepContent.orEmpty())
                batchService.persistStepResponse(Paths.get(filePath), stepItem)
                savedFileCount++
            }

            projectService.log("Loaded ${stepItems.size} step items for batch $batchName($batchId)")
        }

        ApplicationManager.getApplication().invokeLater {
            val virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(rootSrcPath)
            virtualFile?.refresh(false, true)
        }

        // The joined list of failed names is cut to 300 characters to keep the notification short.
        if (failedBatches.isNotEmpty()) {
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

    /**
     * Reloads api, function and model code for every level under src/dev. Unsaved editor text is
     * flushed and local hashes are refreshed first, so the tasks compare against what is actually
     * on disk. Each error list goes to exactly one task type. The conflict list is synchronized
     * because both the api and function tasks add to it. Conflicts replace the plain summary with
     * the conflict dialog.
     */
    suspend fun reloadAllCodeTraditional(project: Project, modules: List<ModuleInfo>) {
        val errorApiFiles = mutableListOf<String>()
        val errorFunctionFiles = mutableListOf<String>()
        val errorModelFiles = mutableListOf<String>()
        // A synchronized wrapper makes each add to this list atomic when the api and function
        // tasks add to it from separate coroutines.
        val reloadConflicts = Collections.synchronizedList(mutableListOf<ReloadConflictItem>())

        val baseDir = project.basePath ?: run {
            projectService.showErrorNotification("No project directory found")
            return
        }

        val rootSrcPath = Paths.get(baseDir, "src", "dev").toFile().apply {
            if (!exists()) mkdirs()
        }

        // This call is outside any try, so a failure to create .gitignore ends the reload with
        // that exception.
        initIgnore(baseDir)

        // Flush editor edits before reload writes to disk.
        try {
            // invokeAndWait runs the save on the UI thread and waits for it, so the hash refresh
            // below reads saved text. Any exception from the save is ignored and the reload goes
            // on.
            ApplicationManager.getApplication().invokeAndWait { FileDocumentManager.getInstance().saveAllDocuments() }
        } catch (ex: Exception) {
        }

        // This must come after the save and before the tasks start, or hashes of edits still in
        // the editor would not take part in conflict detection.
        refreshReloadLocalCurrentHashes()

        val folders = listOf(
            FolderInfo("Platform", 2),
            FolderInfo("BusinessCore", 3),
            FolderInfo("BusinessRegion", 4),
            FolderInfo("Tenant", 5)
        )

        // Groups are fetched once and shared by every folder and task. A failure here is not
        // caught and ends the reload before any folder is processed.
        val groups = apiService.getAllGroups()

        // Process each folder
        for (folder in folders) {
            // If any of the three jobs throws, this folder stops, its name is recorded as an error,
            // and the loop moves on to the next folder.
            try {
                // The level folder is created before the tasks run, so each task can resolve group
                // paths under it.
                val folderPath = rootSrcPath.resolve(folder.name)
                if (!folderPath.exists()) folderPath.mkdirs()

                // Process API files, function files, and model files concurrently
                // But ensure group folders are processed sequentially
                runBlocking {
                    val apiJob = async {
                        reloadApiFolder(folder, folderPath, groups, errorApiFiles, reloadConflicts, modules)
                    }
                    val functionJob = async {
                        reloadFunctionFolder(folder, folderPath, groups, errorFunctionFiles, reloadConflicts, modules)
                    }
                    val modelJob = async {
                        reloadModelFolder(folder, folderPath, groups, errorModelFiles, modules)
                    }

                    awaitAll(apiJob, functionJob, modelJob)
                }

            } catch (e: Exception) {
                // A folder-level failure is listed under API and Model but not under Function.
                errorApiFiles.add(folder.name)
                errorModelFiles.add(folder.name)
                projectService.showErrorNotification("Failed to process ${folder.name}: ${e.message}", e)
            }
        }

        // Each non-empty error list adds one line, so the notification can show up to three lines.
        val errorMessageParts = mutableListOf<String>()
        if (errorApiFiles.isNotEmpty()) {
            errorMessageParts.add("Completed with errors in API: ${errorApiFiles.joinToString()}")
        }
        if (errorFunctionFiles.isNotEmpty()) {
            errorMessageParts.add("Completed with errors in Function: ${errorFunctionFiles.joinToString()}")
        }
        if (errorModelFiles.isNotEmpty()) {
            errorMessageParts.add("Completed with errors in Model: ${errorModelFiles.joinToString()}")
        }

        // If conflicts exist, show dialog and DO NOT show a plain summary notification.
        if (reloadConflicts.isNotEmpty()) {
            // When any conflict is found, the dialog's own summary replaces the error lines built
            // above, so those lines are not shown.
            handleReloadConflicts(reloadConflicts)
            return
        }

        val finalMessage = if (errorMessageParts.isEmpty()) {
            "Files initialized successfully!"
        } else {
            errorMessageParts.joinToString("\n")
        }

        projectService.showNotification(finalMessage)
    }

    /**
     * Refreshes the local-current hashes from the current dev workspace files
     * before the reload compares them with the remote state.
     */
    private fun refreshReloadLocalCurrentHashes() {
        // Hashes are refreshed only for the dev source. A failure is logged and the reload goes on
        // with the hashes already stored.
        try {
            projectService.hashService.refreshWorkspaceLocalCurrentHashes(CodeSource.DEV)
            projectService.log("Refreshed reloadAll local-current-hash from workspace state.")
        } catch (e: Exception) {
            projectService.log("Warning: Failed to refresh reloadAll local-current-hash: ${e.message}")
        }
    }

    /**
     * Shows every collected conflict in one modal dialog and reports how many were resolved each
     * way. Example: 5 conflicts with 3 applied and 2 kept give "Applied remote: 3 of 5, kept
     * local: 2.". Closing the dialog with neither count set gives "5 conflicts detected; no
     * changes applied.".
     */
    private fun handleReloadConflicts(conflicts: List<ReloadConflictItem>) {
        var appliedRemote = 0
        var keptLocal = 0
        val intellijProject = projectService.project

        // invokeAndWait ensures we block until the dialog is closed, so
        // `appliedRemote` and `keptLocal` are populated before we continue.
        ApplicationManager.getApplication().invokeAndWait {
            val dialog = ReloadConflictsDialog(intellijProject, conflicts)
            dialog.show()
            appliedRemote = dialog.appliedRemoteCount
            keptLocal = dialog.keptLocalCount
        }

        // The total comes from the list, so conflicts the user left alone are the total minus the
        // two dialog counts.
        val total = conflicts.size
        val extra = if (appliedRemote == 0 && keptLocal == 0) {
             "Reload completed. $total conflicts detected; no changes applied."
        } else {
            val extraPart = if (keptLocal > 0) ", kept local: $keptLocal" else ""
             "Reload completed. Applied remote: $appliedRemote of $total$extraPart."
        }

        projectService.showNotification(extra)
    }

    /**
     * Checks the editor file and splits it into its path, its name without .groovy, and the
     * grandparent folder name that gives the code type. Example:
     * <workspace>/src/dev/Platform/g/api/x/x.groovy has parent x and grandparent api, so it
     * returns (path, "x", "api"). The folder checks run before the extension check, so a file in a
     * wrong folder reports the folder error.
     */
    private fun validateAndParseFile(currentFile: VirtualFile, project: Project): Triple<Path, String, String> {
        val workspacePath = project.basePath
            ?: throw IllegalArgumentException("Workspace path not found")

        val file = Paths.get(currentFile.path)
        val workspaceFolder = Paths.get(workspacePath)

        // Path.startsWith compares whole name elements, so a sibling folder such as <workspace>2
        // is not treated as inside the workspace.
        if (!file.startsWith(workspaceFolder)) {
            throw IllegalArgumentException("File is not part of the workspace")
        }

        // Structure: api/{group}/{fileName}.groovy
        val superFolderName = file.parent.parent?.fileName?.toString()
            ?: throw IllegalArgumentException("Invalid directory structure: missing file type folder")

        if (superFolderName !in listOf("api", "model", "function")) {
            throw IllegalArgumentException("Invalid directory structure: expected 'api', 'function', or 'model', got '$superFolderName'")
        }

        if (file.extension != "groovy") {
            throw IllegalArgumentException("Only .groovy files are supported")
        }

        val fileName = file.fileName.toString().removeSuffix(".groovy")
        return Triple(file, fileName, superFolderName)
    }

    suspend fun reloadCurrentAuto(showDiff: Boolean = true) {
        val project = projectService.project
        // The selected editor file is read inside a read action. When no editor is open the result
        // is null, and the fallback below decides the source.
        val currentFile = ApplicationManager.getApplication().runReadAction<VirtualFile?> {
            FileEditorManager.getInstance(project).selectedFiles.firstOrNull()
        }

        // The source comes from the file's own location. Only a path outside both trees uses the
        // project-wide multi-branch setting.
        when (inferCodeSourceFromPath(currentFile?.path)) {
            CodeSource.BIZASSET -> reloadCurrentFromBiz(showDiff)
            CodeSource.DEV -> reloadCurrentFromDev(showDiff)
            null -> {
                // Outside icomposer -> fallback to global multi-branch flag.
                if (projectService.isMultipleBranchEnabled()) {
                    reloadCurrentFromBiz(showDiff)
                } else {
                    reloadCurrentFromDev(showDiff)
                }
            }
        }
    }

    /**
     * Infer code source from the file path.
     *
     * Returns null when path is blank or outside icomposer dev/bizasset dirs so caller can fallback
     * to the global multi-branch flag.
     */
    private fun inferCodeSourceFromPath(path: String?): CodeSource? {
        // Backslashes are turned into slashes so Windows paths match the same markers. The
        // bizasset marker is checked first. Example: C:\p\src\dev\Tenant\g\api\x\x.groovy becomes
        // C:/p/src/dev/..., which contains /src/dev/ and gives DEV.
        if (path.isNullOrBlank()) return null
        val norm = path.replace('\\', '/')
        return when {
            norm.contains("/src/bizasset/") -> CodeSource.BIZASSET
            norm.contains("/src/dev/") -> CodeSource.DEV
            else -> null
        }
    }

    suspend fun reloadCurrentFromDev(showDiff: Boolean = true) {
        reloadCurrentWithTraditional(showDiff)
    }

    /**
     * Reloads the current file from remote server using multi-branch approach
     */
    suspend fun reloadCurrentFromBiz(showDiff: Boolean = true) {
        reloadCurrentWithMultiBranch(showDiff)
    }

    /**
     * Uses the first selected editor file and throws when there is none or when
     * validateAndParseFile rejects it. The content comes from disk, not from the editor buffer. A
     * missing file gives an empty string, which handleReloadWithDiff treats as having no local
     * copy.
     */
    private suspend fun getCurrentFileInfo(): FileInfo {
        val project = projectService.project
        val currentFile = ApplicationManager.getApplication().runReadAction(Computable<VirtualFile?> {
            FileEditorManager.getInstance(project).selectedFiles.firstOrNull()
        }) ?: throw IllegalArgumentException("No active file found in the editor")

        val (filePath, fileName, _) = validateAndParseFile(currentFile, project)

        // An empty localContent means "no local copy" later on, so a file that exists but is empty
        // is handled the same way.
        val localContent = if (filePath.toFile().exists()) {
            Files.readString(filePath)
        } else {
            ""
        }

        return FileInfo(
            currentFile = currentFile,
            filePath = filePath,
            fileName = fileName,
            localContent = localContent,
            parentFolderPath = filePath.parent.toString()
        )
    }

    /**
     * Picks one of three paths. If non-empty local text equals the remote text, only metadata is
     * refreshed and nothing is written. If showDiff is set and local text exists, a diff opens and
     * onReload runs only if the user chooses the remote side. Otherwise onReload runs at once,
     * including whenever there is no local text.
     */
    private suspend fun handleReloadWithDiff(
        fileInfo: FileInfo,
        remoteContent: String,
        showDiff: Boolean,
        onReload: suspend () -> Unit
    ) {
        // If content is identical, still update metadata to ensure it's current
        if (fileInfo.localContent.isNotEmpty() && fileInfo.localContent == remoteContent) {
            try {
                updateMetadataAfterReload(fileInfo.fileName, fileInfo.filePath)
                projectService.showNotification("Code unchanged. Metadata refreshed with latest version.")
            } catch (e: Exception) {
                projectService.log("Warning: Failed to update metadata: ${e.message}")
                projectService.showNotification("Code unchanged. Failed to refresh metadata.")
            }
            return
        }

        if (showDiff && fileInfo.localContent.isNotEmpty()) {
            // Show diff dialog
            ApplicationManager.getApplication().invokeLater {
                showIntelliJDiff(projectService.project, fileInfo.fileName, fileInfo.localContent, remoteContent) {
                    // The diff callback is not a suspend function, so runBlocking bridges it to
                    // onReload and blocks the calling thread until the write and its follow-up
                    // steps finish.
                    runBlocking {
                        onReload()
                    }
                }
            }
        } else {
            onReload()
        }
    }

    /**
     * The text goes to disk through NIO, outside the IDE's file system layer. The refresh is then
     * queued for the UI thread, so an open editor reloads the new content instead of keeping stale
     * text.
     */
    private suspend fun writeFile(filePath: File, content: String, currentFile: VirtualFile) {
        Files.writeString(filePath.toPath(), content)
        ApplicationManager.getApplication().invokeLater {
            refreshFile(currentFile)
        }
    }
    
    /**
     * The hash is updated only after the write returns. A hash failure is logged and the written
     * file stays in place.
     */
    private suspend fun writeFileAndUpdateHash(filePath: File, content: String, currentFile: VirtualFile) {
        writeFile(filePath, content, currentFile)
        
        // Update hash after successful file write
        try {
            val hashService = projectService.hashService
            hashService.updateFileHash(filePath)
            projectService.log("Updated hash for file: ${filePath.absolutePath}")
        } catch (e: Exception) {
            projectService.log("Warning: Failed to update hash for file: ${filePath.absolutePath} - ${e.message}")
        }
    }

    /**
     * Reloads the current file from remote server using traditional single-branch approach
     * Fetches the content from biz and updates the local file
     */
    private suspend fun reloadCurrentWithTraditional(showDiff: Boolean = true) {
        // Errors from reading the file, validating the path or fetching remote content go first to
        // handleApiError and then to an error notification. onReload may run later from the diff
        // callback, outside this try.
        try {
            val fileInfo = getCurrentFileInfo()
            val remoteContent = getRemoteContentForTraditional(fileInfo.fileName, fileInfo.filePath)
            
            handleReloadWithDiff(fileInfo, remoteContent, showDiff) {
                performTraditionalReload(fileInfo, remoteContent)
            }
        } catch (e: Exception) {
            projectService.handleApiError(e)
            projectService.showErrorNotification("Failed to reload file: ${e.message}", e)
        }
    }

    /**
     * The remote item is looked up by file name alone; the level and group folders in the path
     * play no part. Example: a grandparent of "function" calls getFunctionByName("x"). A null item
     * or null content ends in "Remote data not found".
     */
    private suspend fun getRemoteContentForTraditional(fileName: String, filePath: Path): String {
        val fileTypeFolder = getSuperFolderName(filePath)
        
        return when (fileTypeFolder) {
            "api" -> apiService.getAPIByName(fileName)?.content
            "model" -> dataModelService.getDataModelByName(fileName)?.content
            "function" -> functionService.getFunctionByName(fileName)?.content
            else -> throw IllegalArgumentException("Unsupported directory: $fileTypeFolder")
        } ?: throw IllegalArgumentException("Remote data not found for file: $fileName")
    }

    /**
     * Uses the same grandparent rule as validateAndParseFile and returns one of api, model or
     * function.
     */
    private fun getSuperFolderName(filePath: Path): String {
        val fileTypeFolder = filePath.parent.parent?.fileName?.toString()
            ?: throw IllegalArgumentException("Invalid directory structure: missing file type folder")
        return when (fileTypeFolder) {
            "api", "model", "function" -> fileTypeFolder
            else -> throw IllegalArgumentException(
                "Invalid directory structure: expected 'api', 'function', or 'model', got '$fileTypeFolder'"
            )
        }
    }

    /**
     * The file is written first and metadata second. A metadata failure is logged but does not
     * turn a completed write into an error. No hash update happens on this path, unlike the
     * multi-branch path.
     */
    private suspend fun performTraditionalReload(fileInfo: FileInfo, remoteContent: String) {
        val file = fileInfo.filePath.toFile()

        // 写入远程文件到本地
        writeFile(file, remoteContent, fileInfo.currentFile)

        try {
            updateMetadataAfterReload(fileInfo.fileName, fileInfo.filePath)
        } catch (e: Exception) {
            // 元数据更新失败不影响 reload 成功
            projectService.log("Warning: Failed to update metadata after reload: ${e.message}")
        }

        projectService.showNotification("Current code reloaded successfully")
    }

    /**
     * 更新元数据（保存到 MC 和 Test 两个环境）
     */
    private suspend fun updateMetadataAfterReload(fileName: String, filePath: Path) {
        // Fetches fresh details and writes metadata once per environment, each in its own try, so
        // a failure in one does not stop the other. Models always fetch null here, so nothing is
        // saved for them in either environment. When both run, the test payload is written last,
        // to a path resolved with the same arguments as the first.
        val superfolder = getSuperFolderName(filePath)
        
        // 1. MC环境
        try {
            var currentData: ApiDetail?

            when (superfolder) {
                "api" -> currentData = apiService.getAPIByName(fileName)
                "model" -> currentData = null
                "function" -> currentData = functionService.getFunctionByName(fileName)
                else -> throw IllegalArgumentException("Unsupported directory: $superfolder")
            }

            if (currentData != null) {
                saveMcMetadata(currentData, superfolder, fileName)
                projectService.log("Updated MC metadata for $fileName")
            } else if (superfolder == "model") {
                projectService.log("Skipping MC metadata update for model $fileName (disabled).")
            }
        } catch (e: Exception) {
            projectService.log("Failed to update MC metadata for $fileName: ${e.message}")
        }

        // 2. Test环境 (如果配置了)
        try {
            val config = projectService.getConfig()
            // The second fetch runs only when a test URL is set and differs from mcUrl. This
            // avoids fetching the same server twice.
            if (config.testUrl.isNotEmpty() && config.testUrl != config.mcUrl) {
                val testUrl = config.testUrl
                var testData: ApiDetail?

                when (superfolder) {
                    "api" -> testData = apiService.getAPIByName(fileName, testUrl, null)
                    "model" -> testData = null
                    "function" -> testData = functionService.getFunctionByName(fileName, testUrl, null)
                    else -> throw IllegalArgumentException("Unsupported directory: $superfolder")
                }

                if (testData != null) {
                    saveTestMetadata(testData, superfolder, fileName)
                    projectService.log("Updated Test metadata for $fileName")
                } else if (superfolder == "model") {
                    projectService.log("Skipping Test metadata update for model $fileName (disabled).")
                }
            }
        } catch (e: Exception) {
            projectService.log("Failed to update Test metadata for $fileName: ${e.message}")
        }
    }

    /**
     * Writes pretty-printed JSON with the fetched detail under a key equal to the type and a
     * "local" block with the save time and fixed labels. The when maps each known type to itself
     * and passes other types through. Files.writeString replaces an existing file but does not
     * create missing parent folders.
     */
    private fun saveMcMetadata(data: Any, type: String, fileName: String) {
        val metadataFilePath = MetadataPathUtils.getMetadataFile(projectService.project, type, fileName)
        val payloadKey = when (type) {
            "api" -> "api"
            "model" -> "model"
            "function" -> "function"
            else -> type
        }
        val metadata = mapOf(
            payloadKey to data,
            "local" to mapOf(
                "savedAt" to java.time.Instant.now().toString(),
                "pluginVersion" to "1.0.0",
                "savedBy" to "IComposer Plugin",
                "environment" to "mc"
            )
        )
        val prettyGson = com.google.gson.GsonBuilder().setPrettyPrinting().create()
        val jsonContent = prettyGson.toJson(metadata)
        Files.writeString(metadataFilePath, jsonContent)
    }

    /**
     * Same layout as saveMcMetadata, with "environment" set to "test".
     */
    private fun saveTestMetadata(data: Any, type: String, fileName: String) {
        val metadataFilePath = MetadataPathUtils.getMetadataFile(projectService.project, type, fileName)
        val payloadKey = when (type) {
            "api" -> "api"
            "model" -> "model"
            "function" -> "function"
            else -> type
        }
        val metadata = mapOf(
            payloadKey to data,
            "local" to mapOf(
                "savedAt" to java.time.Instant.now().toString(),
                "pluginVersion" to "1.0.0",
                "savedBy" to "IComposer Plugin",
                "environment" to "test"
            )
        )
        val prettyGson = com.google.gson.GsonBuilder().setPrettyPrinting().create()
        val jsonContent = prettyGson.toJson(metadata)
        Files.writeString(metadataFilePath, jsonContent)
    }

    private fun showIntelliJDiff(
        project: Project,
        fileName: String,
        localContent: String,
        remoteContent: String,
        onProceed: () -> Unit
    ) {
        // The handler's callback gives the user's choice and the chosen text. handleDiffChoice
        // acts only on the choice.
        val smartDiffHandler = SmartDiffHandler(project, fileName, localContent, remoteContent) { choice, content ->
            handleDiffChoice(onProceed, choice, content)
        }
        smartDiffHandler.showSmartDiff()
    }

    // 刷新 VFS 并从磁盘重新加载文档
    private fun refreshFile(file: VirtualFile) {
        // invokeAndWait runs on the UI thread and waits. When it is called from writeFile's queued
        // task, it is already on that thread and runs at once. The file is refreshed synchronously
        // without recursion, and reloadFiles then discards the open document's copy in favor of
        // the disk content.
        ApplicationManager.getApplication().invokeAndWait {
            VfsUtil.markDirtyAndRefresh(false, false, false, file)
            FileDocumentManager.getInstance().reloadFiles(file)
        }
    }

    suspend fun getAllGroups(): List<GroupConfigurationItem> {
        return apiService.getAllGroups()
    }

    suspend fun reloadAllCodeAuto() {
        // Unlike reloadCurrentAuto, no path is available here, so only the project-wide flag
        // decides between the two trees.
        if (projectService.isMultipleBranchEnabled()) {
            reloadAllCodeFromBiz()
        } else {
            reloadAllCodeFromDev()
        }
    }

    suspend fun reloadAllCodeFromDev() {
        reloadAllCodeTraditional(projectService.project)
    }

    suspend fun reloadAllCodeFromBiz() {
        reloadAllCodeWithMultiBranch(emptyList())
    }

    /**
     * The modules list is forwarded unchanged to whichever reload the flag picks. An empty list
     * means every module.
     */
    suspend fun reloadAllCodeWithGroups(modules: List<ModuleInfo>, indicator: ProgressIndicator? = null) {
        if (projectService.isMultipleBranchEnabled()) {
            reloadAllCodeWithMultiBranch(modules)
        } else {
            reloadAllCodeTraditional(projectService.project, modules)
        }
    }

    suspend fun reloadAllCodeWithGroupsFromDev(modules: List<ModuleInfo>, indicator: ProgressIndicator? = null) {
        reloadAllCodeTraditional(projectService.project, modules)
    }

    /**
     * Reload all code from multi-branch API (with modules filter)
     * Uses getFileContent directly for each icmpGroup.
     * Pulls groovy code from the multi-branch API into src/bizasset and keeps per-file base hashes so
     * local edits are not silently lost.
     *
     * Directory structure:
     * src/bizasset/
     * - {level}/
     *   - {groupCode}/
     *     - function/
     *       - {fileName}/
     *         - {fileName}.groovy
     *     - api/
     *       - {fileName}/
     *         - {fileName}.groovy
     *
     * File naming rules:
     * - function: groovy-function -> function/
     * - api: groovy-restful -> api/
     */
    private suspend fun reloadAllCodeWithMultiBranch(modules: List<ModuleInfo>) {
        // A missing base path ends the reload before any folder or request. Everything after it
        // sits in one try, so a failure outside the per-group try ends with a single error
        // notification.
        val projectDir = projectService.project.basePath
        if (projectDir == null) {
            projectService.showErrorNotification("No project directory found")
            return
        }

        try {
            val multiBranchService = projectService.multiBranchApiService
            val gitAddress = projectService.getGitAddress()
            val branchName = projectService.getBranchName()

            // Collect detected levels for complementing missing code
            val detectedLevels = mutableSetOf<String>()
            // Shared list of conflicts to be shown after reload finishes
            val conflicts = Collections.synchronizedList(mutableListOf<ReloadConflictItem>())

            // Get the root src directory
            val rootSrcPath = Paths.get(projectDir, "src", "bizasset").toFile()
            if (!rootSrcPath.exists()) {
                rootSrcPath.mkdirs()
                projectService.log("Created src directory: ${rootSrcPath.absolutePath}")
            }

            // Initialize the ignore file
            initIgnore(projectDir)

            // Level to folder mapping (hardcoded)
            val levelMapping = mapOf("2" to "Platform", "3" to "BusinessCore", "4" to "BusinessRegion", "5" to "Tenant")

            // Create all required folders upfront (hardcoded levels)
            for (folderName in levelMapping.values) {
                val folderPath = rootSrcPath.resolve(folderName)
                if (!folderPath.exists()) {
                    folderPath.mkdirs()
                }
                projectService.log("Created folder: ${folderPath.absolutePath}")
            }

            // Process each icmpGroup using getFileContent directly
            val icmpGroups = listOf("groovy-function", "groovy-restful")

            // Each icmpGroup has its own try, so a failure ends only the remaining files of that
            // group and the next group still runs.
            for (icmpGroup in icmpGroups) {
                try {
                    projectService.log("Processing icmpGroup: $icmpGroup")

                    // Get file name list for this icmpGroup
                    val fileList = multiBranchService.getFileNameList(gitAddress, branchName, icmpGroup)

                    if (fileList.isEmpty()) {
                        projectService.log("No files found for icmpGroup: $icmpGroup")
                        continue
                    }

                    projectService.log("Found ${fileList.size} files in icmpGroup $icmpGroup")

                    // Get file content directly
                    val baseResponses = multiBranchService.getFileContent(gitAddress, branchName, icmpGroup, fileList)

                    if (baseResponses.isEmpty()) {
                        projectService.log("No content retrieved for icmpGroup: $icmpGroup")
                        continue
                    }

                    // Get the first response
                    val baseResponse = baseResponses.firstOrNull()
                    if (baseResponse == null) {
                        projectService.log("No group response found for icmpGroup: $icmpGroup")
                        continue
                    }

                    val sourceCodes = baseResponse.sourceCodeList ?: emptyList()
                    if (sourceCodes.isEmpty()) {
                        projectService.log("No source code list found for icmpGroup: $icmpGroup")
                        continue
                    }

                    // Get level from baseResponse (in GroupResponse, not in each source code)
                    val level = baseResponse.level

                    // The level is used directly as a folder name below and as a key into
                    // LEVEL_TO_RECORD_USAGE. An empty level is not added to detectedLevels, and
                    // resolve("") keeps rootSrcPath, so those files land one level higher.
                    if (level.isNotEmpty()) {
                        detectedLevels.add(level)
                        projectService.log("Detected Level: $level for icmpGroup: $icmpGroup")
                    }

                    // Save files directly (with hash conflict detection)
                    for (sourceCode in sourceCodes) {
                        val fileName = sourceCode.name
                        val content = sourceCode.content
                        val groupCode = sourceCode.groupCode
                        val moduleId = sourceCode.moduleId

                        // Filter by selected modules if modules list is not empty
                        if (modules.isNotEmpty()) {
                            val isInSelectedModules = modules.any { it.moduleId == moduleId }
                            if (!isInSelectedModules) {
                                projectService.log("Skipping file $fileName - not in selected modules (moduleId: $moduleId)")
                                continue
                            }
                        }

                        // Determine file type from icmpGroup
                        val fileType = when (icmpGroup) {
                            "groovy-function" -> "function"
                            "groovy-restful" -> "api"
                            else -> {
                                projectService.log("Warning: Unknown icmpGroup: $icmpGroup")
                                continue
                            }
                        }

                        // Hierarchical folder structure: src/bizasset/{level}/{groupCode}/{fileType}/{fileName}/{fileName}.groovy
                        val recordUsagePath = rootSrcPath.resolve(level)
                        // groupCodeDirPath is the {groupCode} directory and fileTypeDirPath the {fileType}
                        // directory; for level "BusinessCore", groupCode "g", type "api", fileName "x" the
                        // file is src/bizasset/BusinessCore/g/api/x/x.groovy.
                        val groupCodeDirPath = recordUsagePath.resolve(groupCode).toString()
                        val fileTypeDirPath = recordUsagePath.resolve(groupCode).resolve(fileType).toString()
                        val fileNameDirPath = recordUsagePath.resolve(groupCode).resolve(fileType).resolve(fileName).toString()
                        val filePath = Paths.get(fileNameDirPath, "$fileName.groovy")
                        // Both paths are normalized before the prefix check, so a file or group
                        // name that climbs out through ".." segments is skipped instead of
                        // written.
                        if (!isInsideDirectory(rootSrcPath, filePath)) {
                            projectService.log("Skipping file $fileName - path outside src/bizasset: $filePath")
                            continue
                        }

                        // Conflict detection using hash service
                        var skipWrite = false
                        try {
                            val localFile = File(filePath.toString())
                            val projectRoot = Paths.get(projectDir)

                            // Relative path: src/bizasset/{level}/{group}/{type}/{file}/{file}.groovy
                            val relativePath = projectRoot.relativize(filePath).toString().replace(File.separatorChar, '/')

                            // Load stored info for this path
                            val storedMap = projectService.hashService.loadFullHashSnapshotForRelativePath(relativePath)
                            val entry = storedMap[relativePath]

                            val serverCurrentMd5 = sourceCode.md5Value

                            // A missing file is created; an existing file with no stored entry is
                            // overwritten. Otherwise the local current hash is compared with the
                            // local base, and the server md5 with the stored base. Example: local
                            // current equals local base and server md5 differs from the base, so
                            // "update". Both differ, so "conflict". Only local differs, so
                            // "keep_local".
                            val action = when {
                                !localFile.exists() -> "create"
                                entry == null -> "overwrite"
                                else -> {
                                    // Prefer serverBaseHash over localBaseHash, use localBaseHash as fallback
                                    val serverBaseFallback = entry.localBaseHash
                                    // serverBaseHash is preferred as the baseline for the server
                                    // side. localBaseHash is used only when no server base was
                                    // stored.
                                    val baseMd5ForCompare = entry.serverBaseHash ?: serverBaseFallback

                                    val localModified = !HashUtils.compareHashes(entry.localCurrentHash, entry.localBaseHash)
                                    val serverModified = !HashUtils.compareHashes(serverCurrentMd5, baseMd5ForCompare)

                                    when {
                                        !localModified && !serverModified -> "skip"
                                        !localModified && serverModified -> "update"
                                        localModified && !serverModified -> "keep_local"
                                        else -> "conflict"
                                    }
                                }
                            }

                            when (action) {
                                "conflict" -> {
                                    // Defer conflict handling until after all files are processed
                                    try {
                                        // A level missing from LEVEL_TO_RECORD_USAGE records usage
                                        // 0 in the conflict item.
                                        val recordUsage = LEVEL_TO_RECORD_USAGE[level] ?: 0
                                        // The item keeps the remote content and all three hashes,
                                        // so the dialog can apply the remote side later without
                                        // another request.
                                        conflicts.add(
                                            ReloadConflictItem(
                                            relativePath = relativePath,
                                            absolutePath = localFile.absolutePath,
                                            type = fileType,
                                            name = fileName,
                                            groupCode = groupCode,
                                            recordUsage = recordUsage,
                                            remoteMd5 = serverCurrentMd5,
                                            serverBaseHash = entry?.serverBaseHash,
                                            localBaseHash = entry?.localBaseHash,
                                            localCurrentHash = entry?.localCurrentHash,
                                            remoteContent = content
                                        )
                                        )
                                        projectService.log("Deferred conflicted file for review: $relativePath")
                                    } catch (e: Exception) {
                                        projectService.log("Failed to defer conflict for $relativePath: ${e.message}")
                                    }
                                    // A deferred conflict is never written during the reload, even
                                    // if adding it to the list failed.
                                    skipWrite = true
                                }
                                "skip" -> {
                                    projectService.log("Skipping unchanged file: $relativePath")
                                    skipWrite = true
                                }
                                "keep_local" -> {
                                    projectService.log("Keeping local changes: $relativePath")
                                    skipWrite = true
                                }
                                "update", "create", "overwrite" -> {
                                    projectService.log("Updating file from server: $relativePath")
                                }
                            }

                        } catch (e: Exception) {
                            projectService.log("Warning: Failed to detect conflict for $filePath: ${e.message}")
                        }

                        // The group, type and file folders are created in that order before the
                        // write. Files.writeString then replaces any existing content.
                        if (!skipWrite) {
                            FileUtils.createDirectoryIfNotExists(groupCodeDirPath)
                            FileUtils.createDirectoryIfNotExists(fileTypeDirPath)
                            FileUtils.createDirectoryIfNotExists(fileNameDirPath)
                            Files.writeString(filePath, content)
                            // Update base MD5 records for this file
                            try {
                                val hashMd5 = sourceCode.md5Value
                                // Only api and function are passed as hash types; any other value
                                // passes null.
                                val md5fileType = when (fileType) {
                                    "api" -> "api"
                                    "function" -> "function"
                                    else -> null
                                }

                                val recordUsage = LEVEL_TO_RECORD_USAGE[level]

                                // Write updated baseline to local .bizasset files and verify the local hash
                                val localMd5 = projectService.hashService.updateBaseHashesFromDisk(File(filePath.toString()), hashMd5, md5fileType, recordUsage = recordUsage)
                                if (localMd5 != null && !HashUtils.compareHashes(hashMd5, localMd5)) {
                                    projectService.log("BizAsset load baseline hash mismatch after write: path=$filePath, serverMd5=$hashMd5, localMd5=$localMd5")
                                }

                                projectService.log("Updated base MD5s for file: $filePath")
                            } catch (e: Exception) {
                                projectService.log("Warning: Failed to update base MD5s for file: $filePath - ${e.message}")
                            }
                        }
                        projectService.log("Saved file: $fileName.groovy in $level/$groupCode/$fileType/$fileName/")
                    }

                } catch (e: Exception) {
                    projectService.log("Error processing icmpGroup $icmpGroup: ${e.message}")
                    projectService.showErrorNotification("Failed to process icmpGroup $icmpGroup: ${e.message}", e)
                }
            }

            // After reloading all files, complement missing code
            try {
                // Complementing runs after both icmpGroups have finished. It adds to the same
                // conflict list, so its conflicts show in the same dialog. Its failures are only
                // logged.
                complementMissingCode(detectedLevels, rootSrcPath, levelMapping, conflicts, modules)
            } catch (e: Exception) {
                projectService.log("Warning: Failed to complement missing code - ${e.message}")
            }

            // Refresh VFS
            ApplicationManager.getApplication().invokeLater {
                val virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(rootSrcPath)
                virtualFile?.refresh(false, true)
            }

            // If there are conflicts, show them to the user before finishing
            if (conflicts.isNotEmpty()) {
                handleReloadConflicts(conflicts)
            } else {
                projectService.showNotification("All code reloaded successfully from multi-branch")
            }

        } catch (e: Exception) {
            projectService.showErrorNotification("Failed to reload all code from multi-branch: ${e.message}", e)
        }
    }

    /**
     * Both paths are made absolute and normalized before an element-wise prefix check. Example:
     * base /p/src/bizasset and target /p/src/bizasset/../dev/x normalize to /p/src/dev/x, which
     * gives false.
     */
    private fun isInsideDirectory(baseDir: File, target: Path): Boolean {
        val basePath = baseDir.toPath().toAbsolutePath().normalize()
        return target.toAbsolutePath().normalize().startsWith(basePath)
    }

    /**
     * Main entry point for reloading current code from server using multi-branch approach
     */
    private suspend fun reloadCurrentWithMultiBranch(showDiff: Boolean = true) {
        try {
            val fileInfo = getCurrentFileInfo()
            // The remote text is fetched before any diff is shown. A path or lookup error
            // therefore reaches the catch below without touching the file.
            val remoteContent = getRemoteContentForMultiBranch(fileInfo.fileName, fileInfo.filePath)
            handleReloadWithDiff(fileInfo, remoteContent, showDiff) {
                performMultiBranchReload(fileInfo, remoteContent)
            }
        } catch (e: Exception) {
            projectService.handleApiError(e)
            projectService.showErrorNotification("Failed to reload file: ${e.message}", e)
        }
    }

    /**
     * Get remote content for multi-branch approach
     */
    private suspend fun getRemoteContentForMultiBranch(fileName: String, filePath: Path): String {
        // Extract icmpGroup from file path
        val workspacePath = projectService.project.basePath
            ?: throw IllegalArgumentException("Workspace path not found")

        // Parses the path relative to the workspace. Example:
        // src/bizasset/Platform/g/api/x/x.groovy splits into seven parts, with srcIndex 0 and
        // offset 1. 7 ≥ 0+6+1, the type at position 4 is "api", and the name at position 5 is "x".
        // Without the bizasset segment, six parts are enough and the type sits at position 3.
        val workspaceFolder = Paths.get(workspacePath)
        val relativePath = workspaceFolder.relativize(filePath)
        val pathParts = relativePath.map { it.toString() }

        // Expected structure: src/(bizasset|dev)?/{folderName}/{groupCode}/{api|function|model}/{fileName}/{fileName}.groovy
        // Find the index of 'src' and then check the path structure relative to it
        val srcIndex = pathParts.indexOf("src")
        if (srcIndex == -1) {
            throw IllegalArgumentException("Invalid file path structure for multi-branch. Expected path under src/")
        }

        // An optional bizasset/dev segment right after src shifts the remaining positions by one
        val nextPart = pathParts.getOrNull(srcIndex + 1)
        val prefixOffset = if (nextPart == "bizasset" || nextPart == "dev") 1 else 0

        // Check if we have enough parts after src
        if (pathParts.size < srcIndex + 6 + prefixOffset) {
            throw IllegalArgumentException(
                "Invalid file path structure for multi-branch. Expected: " +
                        "src/(bizasset|dev)?/{folderName}/{groupCode}/{api|function|model}/{fileName}/{fileName}.groovy",
            )
        }

        // Extract folder type: api, function, or model
        val codeTypePos = srcIndex + 3 + prefixOffset

        val folderType = pathParts[codeTypePos]

        val fileNamePos = codeTypePos + 1
        val currentFileName = pathParts[fileNamePos]

        // Validate that the filename matches
        if (fileName != currentFileName) {
            throw IllegalArgumentException("File name mismatch: expected ${currentFileName}, got ${fileName}")
        }

        // Model files are rejected here because only the two icmpGroups below have a multi-branch
        // form.
        val icmpGroup = when (folderType) {
            "api" -> "groovy-restful"
            "function" -> "groovy-function"
            else -> throw IllegalArgumentException("Unsupported folder type: $folderType")
        }

        // Use multi-branch API to get file content
        val fileContentResponse = projectService.multiBranchApiService.getFileContent(
            projectService.getGitAddress(),
            projectService.getBranchName(),
            icmpGroup,
            listOf(fileName)
        )

        if (fileContentResponse.isEmpty()) {
            throw IllegalArgumentException("No content found for file: ${fileName} in group: $icmpGroup")
        }

        val groupResponse = fileContentResponse.first()
        val sourceCodeList = groupResponse.sourceCodeList ?: emptyList()
        if (sourceCodeList.isEmpty()) {
            throw IllegalArgumentException("No source code list found for icmpGroup: ${groupResponse.icomposerGroup}")
        }

        val sourceCodeItem = sourceCodeList.find { it.name == fileName }
            ?: throw IllegalArgumentException("File content not found for: ${fileName} in response")

        return sourceCodeItem.content
    }

    /**
     * Perform single file multi-branch reload operation
     */
    private suspend fun performMultiBranchReload(fileInfo: FileInfo, remoteContent: String) {
        val file = fileInfo.filePath.toFile()
        val currentFile = fileInfo.currentFile

        // Unlike the traditional path, this updates the file's hash through the hash service but
        // does not write metadata.
        writeFileAndUpdateHash(file, remoteContent, currentFile)
        projectService.showNotification("Current code reloaded successfully from multi-branch")
    }

    /**
     * Complement Missing Code: Complement code for levels NOT detected in multi-branch
     */
    private suspend fun complementMissingCode(
        detectedLevels: Set<String>,
        rootSrcPath: File,
        folderMapping: Map<String, String>,
        conflicts: MutableList<ReloadConflictItem>,
        modules: List<ModuleInfo>
    ) {
        // Nothing is complemented when the response carried no level. Detected names are mapped to
        // codes, and names missing from the map are dropped. Example: only "Platform" leaves 3, 4
        // and 5 to complement. A level such as "2" maps to nothing, so all four codes are
        // complemented.
        if (detectedLevels.isEmpty()) {
            projectService.log("No levels detected from multi-branch response, skipping complement")
            return
        }

        projectService.log("Starting to complement missing code for detected levels: ${detectedLevels.joinToString()}")

        // Convert detected levels to recordUsages
        val detectedRecordUsages = detectedLevels.mapNotNull { level ->
            LEVEL_TO_RECORD_USAGE[level]
        }.toSet()

        // All possible recordUsages
        val allRecordUsages = setOf(2, 3, 4, 5)

        // Calculate which recordUsages to complement (NOT detected)
        val recordUsagesToComplement = allRecordUsages - detectedRecordUsages

        // For example, detected levels {"BusinessCore", "BusinessRegion"} exclude 3 and 4, so 2 and 5 are
        // complemented.
        projectService.log("Detected recordUsages to exclude: ${detectedRecordUsages.joinToString()}")
        projectService.log("RecordUsages to complement: ${recordUsagesToComplement.joinToString()}")

        // A failure to load groups is not caught here. It reaches the caller's try, which logs it
        // and continues with the refresh.
        val groups = apiService.getAllGroups()

        // Track errors
        val errorApiFiles = mutableListOf<String>()
        val errorFunctionFiles = mutableListOf<String>()
        val errorModelFiles = mutableListOf<String>()

        // The code is turned into a string key for the caller's map, for example 5 to "Tenant". A
        // code with no folder is logged and skipped.
        for (recordUsage in recordUsagesToComplement) {
             val folderName = folderMapping[recordUsage.toString()]
             if (folderName == null) {
                 projectService.log("Warning: No folder mapping for recordUsage $recordUsage, skipping")
                 continue
             }
             try {
                 projectService.log("Complementing code for recordUsage: $recordUsage (folder: $folderName)")

                 val recordUsagePath = rootSrcPath.resolve(folderName)
                 if (!recordUsagePath.exists()) {
                     recordUsagePath.mkdirs()
                 }

                 // Call APIs in parallel
                 runBlocking {
                     listOf(
                         async { callApiComplement(recordUsage, recordUsagePath, groups, errorApiFiles, conflicts, modules) },
                         async { callFunctionComplement(recordUsage, recordUsagePath, groups, errorFunctionFiles, conflicts, modules) }
                     ).awaitAll()
                 }

                 projectService.log("Completed complementing code for recordUsage: $recordUsage")
             } catch (e: Exception) {
                 projectService.log("Error complementing code for recordUsage $recordUsage: ${e.message}")
                 // A failed level is recorded as "<folder>-complement" in the API and Model lists.
                 errorApiFiles.add("$folderName-complement")
                 errorModelFiles.add("$folderName-complement")
             }
         }

         // Log a summary of any errors
         if (errorApiFiles.isNotEmpty() || errorFunctionFiles.isNotEmpty() || errorModelFiles.isNotEmpty()) {
             val errorMessage = buildString {
                 if (errorApiFiles.isNotEmpty()) {
                     append("API complement errors: ${errorApiFiles.joinToString()}")
                 }
                 if (errorFunctionFiles.isNotEmpty()) {
                     if (isNotEmpty()) append("; ")
                     append("Function complement errors: ${errorFunctionFiles.joinToString()}")
                 }
                 if (errorModelFiles.isNotEmpty()) {
                     if (isNotEmpty()) append("; ")
                     append("Model complement errors: ${errorModelFiles.joinToString()}")
                 }
             }
             projectService.log("Complement completed with errors: $errorMessage")
         } else {
             projectService.log("All complement operations completed successfully")
         }
     }

    /**
     * Complements Function data for a recordUsage
     */
    private suspend fun complementFunctionData(
        recordUsageId: Int,
        recordUsageFolderPath: String,
        groups: List<GroupConfigurationItem>,
        alreadyProcessedFiles: Set<String>,
        fileHashes: MutableMap<String, String>,
        errorFiles: MutableList<String>
    ) {
        // Fetches the functions for one level and writes each to
        // {folder}/{groupCode}/function/{name}/{name}.groovy. Names already in
        // alreadyProcessedFiles under "name|groovy-function" and functions with no matching group
        // are skipped. The md5 of each written text is stored in fileHashes under its
        // project-relative path. A per-function failure is added to errorFiles. A failure in the
        // fetch is logged and rethrown.
        try {
            projectService.log("Complementing Function data for recordUsage: $recordUsageId")
            val functionsResponse = functionService.getFunctionCodeByRecordUsage(recordUsageId)
            
            if (functionsResponse == null || functionsResponse.elementsInCurrentPage.isEmpty()) {
                projectService.log("No Function data found for recordUsage: $recordUsageId")
                return
            }
            
            projectService.log("Found ${functionsResponse.elementsInCurrentPage.size} Functions for recordUsage: $recordUsageId")
            
            // Process each Function
            for (function in functionsResponse.elementsInCurrentPage) {
                try {
                    val functionName = function.name
                    val functionGroupId = function.groupId
                    val content = function.content
                    
                    // Check if this function was already processed from multi-branch data
                    val functionKey = "$functionName|groovy-function"
                    if (alreadyProcessedFiles.contains(functionKey)) {
                        projectService.log("Skipping Function $functionName - already processed from multi-branch")
                        continue
                    }
                    
                    // Find matching group
                    val group = groups.find { it.groupId == functionGroupId }
                    if (group == null) {
                        projectService.log("No matching group found for GroupId: $functionGroupId, skipping Function: $functionName")
                        continue
                    }
                    
                    val groupFolderName = group.code
                    
                    // Create folder structure
                    val recordUsageBasePath = Paths.get(recordUsageFolderPath)
                    val groupFolderPath = Paths.get(recordUsageFolderPath, groupFolderName)
                    val functionFolderPath = groupFolderPath.resolve("function")
                    val functionSubFolderPath = functionFolderPath.resolve(functionName)
                    val functionFileName = "$functionName.groovy"
                    val functionFilePath = functionSubFolderPath.resolve(functionFileName)
                    // These checks run before any folder is created, so a name that leads outside
                    // the level or function folder throws without writing anything.
                    requireWithin(recordUsageBasePath, groupFolderPath)
                    requireWithin(functionFolderPath, functionSubFolderPath)
                    requireWithin(functionFolderPath, functionFilePath)
                    
                    groupFolderPath.toFile().mkdirs()
                    functionFolderPath.toFile().mkdirs()
                    
                    // Create subfolder with function name
                    functionSubFolderPath.toFile().mkdirs()
                    
                    // Write Function code to file
                    Files.writeString(functionFilePath, content)
                    
                    // Calculate and store MD5 hash for complemented Function file
                    try {
                        // With no base path, the empty root cannot relativize the absolute file
                        // path. The exception lands in the catch below, so the file stays written
                        // but gets no hash.
                        val projectRoot = Paths.get(projectService.project.basePath ?: "")
                        val relativeFilePath = projectRoot.relativize(functionFilePath).toString().replace(File.separatorChar, '/')
                        val fileHash = HashUtils.calculateMD5(content)
                        fileHashes[relativeFilePath] = fileHash
                        projectService.log("Complemented Function file: $relativeFilePath -> ${fileHash.take(8)}...")
                    } catch (e: Exception) {
                        projectService.log("Warning: Failed to calculate hash for complemented Function file: $functionFileName - ${e.message}")
                    }
                    
                } catch (e: Exception) {
                    errorFiles.add(function.name)
                    projectService.log("Error processing complemented Function element: ${function.name} - ${e.message}")
                }
            }
            
        } catch (e: Exception) {
            projectService.log("Error complementing Function data for recordUsage $recordUsageId: ${e.message}")
            throw e
        }
    }
    
    /**
     * Throws instead of returning a flag, so a caller inside a per-item try fails just that item.
     */
    private fun requireWithin(base: Path, target: Path) {
        val normalizedBase = base.toAbsolutePath().normalize()
        val normalizedTarget = target.toAbsolutePath().normalize()
        if (!normalizedTarget.startsWith(normalizedBase)) {
            throw IllegalArgumentException("Path is outside of folder $base: $target")
        }
    }

    private fun handleDiffChoice(
        onProceed: () -> Unit,
        choice: SmartDiffHandler.DiffChoice,
        @Suppress("UNUSED_PARAMETER") content: String
    ) {
        // Only USE_REMOTE runs onProceed, which blocks the calling thread until the reload it
        // wraps is done. USE_LOCAL and CANCEL only show a notification.
        when (choice) {
            SmartDiffHandler.DiffChoice.USE_LOCAL -> {
                projectService.showNotification("Kept local version - no changes made")
            }
            SmartDiffHandler.DiffChoice.USE_REMOTE -> {
                onProceed()
            }
            SmartDiffHandler.DiffChoice.CANCEL -> {
                projectService.showNotification("Reload cancelled by user")
            }
        }
    }

    // Each folder job runs the task or block class of the same job beside this file.
    private suspend fun reloadApiFolder(folder: FolderInfo, path: File, groups: List<GroupConfigurationItem>, errors: MutableList<String>, conflicts: MutableList<ReloadConflictItem>, modules: List<ModuleInfo>) =
        ReloadAllApiTask(this, folder, path, groups, errors, conflicts, modules)()

    /**
     * The task is built and invoked in one expression. The errors and conflicts lists passed in
     * are the caller's, so the caller sees everything the task adds.
     */
    private suspend fun reloadFunctionFolder(folder: FolderInfo, path: File, groups: List<GroupConfigurationItem>, errors: MutableList<String>, conflicts: MutableList<ReloadConflictItem>, modules: List<ModuleInfo>) =
        ReloadAllFunctionTask(this, folder, path, groups, errors, conflicts, modules)()

    /**
     * The model task gets no conflict list, so model files never reach the conflict dialog.
     */
    private suspend fun reloadModelFolder(folder: FolderInfo, path: File, groups: List<GroupConfigurationItem>, errors: MutableList<String>, modules: List<ModuleInfo>) =
        ReloadAllModelTask(this, folder, path, groups, errors, modules)()

    /**
     * Complement tasks receive the numeric level code instead of a FolderInfo, along with the
     * shared conflict list.
     */
    private suspend fun callApiComplement(recordUsage: Int, path: File, groups: List<GroupConfigurationItem>, errors: MutableList<String>, conflicts: MutableList<ReloadConflictItem>, modules: List<ModuleInfo>) =
        ComplementMissingCodeApiTask(this, recordUsage, path, groups, errors, conflicts, modules)()

    private suspend fun callFunctionComplement(recordUsage: Int, path: File, groups: List<GroupConfigurationItem>, errors: MutableList<String>, conflicts: MutableList<ReloadConflictItem>, modules: List<ModuleInfo>) =
        ComplementMissingCodeFunctionTask(this, recordUsage, path, groups, errors, conflicts, modules)()

    /**
     * The block is called on the service passed in, which reloadAllModels gives as this same
     * instance.
     */
    private suspend fun reloadAllModelsLevels(folders: List<FolderInfo>, rootSrcPath: File, service: ReloadService, groups: List<GroupConfigurationItem>, errors: MutableList<String>, modules: List<ModuleInfo>) =
        service.reloadAllModelsBlock(folders, rootSrcPath, groups, errors, modules)

    // Data classes
    data class FolderInfo(val name: String, val id: Int)
    data class ProcessedFileInfo(val name: String, val type: String, val recordUsage: Int)
    /**
     * Holds what a single-file reload captures up front. localContent is the disk text at that
     * moment and is what the equality check and the diff compare against.
     */
    private data class FileInfo(
        val currentFile: VirtualFile,
        val filePath: Path,
        val fileName: String,
        val localContent: String,
        val parentFolderPath: String
    )
}
