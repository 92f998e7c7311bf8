package com.garrorio.intellij.plugins.icomposer.services

import com.garrorio.intellij.plugins.icomposer.dialogs.ReloadConflictsDialog
import com.garrorio.intellij.plugins.icomposer.models.ModuleInfo
import com.garrorio.intellij.plugins.icomposer.models.ReloadConflictItem
import com.garrorio.intellij.plugins.icomposer.settings.CodeSource
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Collections
import kotlin.io.path.extension
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking

@Service(Service.Level.PROJECT)
class ReloadService(private val project: Project) {

    private val projectService = project.service<IComposerProjectService>()
    private val apiService = project.service<ApiService>()

    /**
     * Reloads every group folder into src/dev. At the end it shows either the conflict dialog or a
     * summary notification, never both.
     */
    suspend fun reloadAllCodeTraditional(project: Project, modules: List<ModuleInfo>) {
        val errorApiFiles = mutableListOf<String>()
        val errorFunctionFiles = mutableListOf<String>()
        val errorModelFiles = mutableListOf<String>()
        // The API and function jobs run at the same time and both add conflicts, so this list must
        // be synchronized.
        val reloadConflicts = Collections.synchronizedList(mutableListOf<ReloadConflictItem>())

        // Without a base path nothing is created or written; the user only gets an error
        // notification.
        val baseDir = project.basePath ?: run {
            projectService.showErrorNotification("No project directory found")
            return
        }

        // Creates src/dev under the project root if it is missing, so the group folders can be
        // made inside it.
        val rootSrcPath = Paths.get(baseDir, "src", "dev").toFile().apply {
            if (!exists()) mkdirs()
        }

        initIgnore(baseDir)

        // Flush editor edits before reload writes to disk.
        try {
            FileDocumentManager.getInstance().saveAllDocuments()
        } catch (ex: Exception) {
        }

        // Runs after saveAllDocuments so the local hashes reflect the edits just flushed to disk.
        // A failure here is only logged and the reload still goes ahead.
        refreshReloadLocalCurrentHashes()

        // Folders are reloaded one at a time, in this order.
        val folders = listOf(
            FolderInfo("Platform", 2),
            FolderInfo("BusinessCore", 3),
            FolderInfo("BusinessRegion", 4),
            FolderInfo("Tenant", 5)
        )

        // The groups are fetched once and shared by every folder and job below.
        val groups = apiService.getAllGroups()

        // Process each group
        for (group in folders) {
            // If any of the three jobs throws, this group stops, its name is recorded as an error,
            // and the loop moves on to the next folder.
            try {
                val groupPath = rootSrcPath.resolve(group.name)
                if (!groupPath.exists()) groupPath.mkdirs()

                // Process API files, function files, and model files concurrently
                // But ensure group folders are processed sequentially
                runBlocking {
                    val apiJob = async {
                        reloadApiFolder(group, groupPath, groups, errorApiFiles, reloadConflicts, modules)
                    }
                    val functionJob = async {
                        reloadFunctionFolder(group, groupPath, groups, errorFunctionFiles, reloadConflicts, modules)
                    }
                    val modelJob = async {
                        reloadModelFolder(group, groupPath, groups, errorModelFiles, modules)
                    }

                    awaitAll(apiJob, functionJob, modelJob)
                }

            } catch (e: Exception) {
                errorApiFiles.add(group.name)
                errorModelFiles.add(group.name)
                projectService.showErrorNotification("Failed to process ${group.name}: ${e.message}", e)
            }
        }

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
        try {
            projectService.hashService.refreshWorkspaceLocalCurrentHashes(CodeSource.DEV)
            projectService.log("Refreshed reloadAll local-current-hash from workspace state.")
        } catch (e: Exception) {
            projectService.log("Warning: Failed to refresh reloadAll local-current-hash: ${e.message}")
        }
    }

    private fun handleReloadConflicts(conflicts: List<ReloadConflictItem>) {
        var appliedRemote = 0
        var keptLocal = 0
        val intellijProject = projectService.getProject()

        // invokeAndWait ensures we block until the dialog is closed, so
        // `appliedRemote` and `keptLocal` are populated before we continue.
        ApplicationManager.getApplication().invokeAndWait {
            val dialog = ReloadConflictsDialog(intellijProject, conflicts)
            dialog.show()
            appliedRemote = dialog.getAppliedRemoteCount()
            keptLocal = dialog.getKeptLocalCount()
        }

        val total = conflicts.size
        // For example, 3 conflicts with 2 applied and 1 kept gives "Applied remote: 2 of 3, kept
        // local: 1."
        val extra = if (appliedRemote == 0 && keptLocal == 0) {
             "Reload completed. $total conflicts detected; no changes applied."
        } else {
            val extraPart = if (keptLocal > 0) ", kept local: $keptLocal" else ""
             "Reload completed. Applied remote: $appliedRemote of $total$extraPart."
        }

        projectService.showNotification(extra)
    }

    private fun validateAndParseFile(currentFile: VirtualFile, project: Project): Triple<Path, String, String> {
        val workspacePath = project.basePath
            ?: throw IllegalArgumentException("Workspace path not found")

        val file = Paths.get(currentFile.path)
        val workspaceFolder = Paths.get(workspacePath)

        // Path.startsWith compares whole name elements, so "/ws2/a" is not treated as being inside
        // "/ws".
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

        // For example, "Calc.groovy" becomes "Calc".
        val fileName = file.fileName.toString().removeSuffix(".groovy")
        return Triple(file, fileName, superFolderName)
    }

    /**
     * Picks the reload source from where the active editor's file lives.
     */
    suspend fun reloadCurrentAuto(showDiff: Boolean = true) {
        val project = projectService.getProject()
        // The editor selection is read inside a read action. The result is null when no editor is
        // open, and that leads to the multi-branch fallback.
        val currentFile = com.intellij.openapi.application.ApplicationManager.getApplication().runReadAction<VirtualFile?> {
            FileEditorManager.getInstance(project).selectedFiles.firstOrNull()
        }

        when (inferCodeSourceFromPath(currentFile?.path)) {
            CodeSource.BIZASSET -> reloadCurrentFromBiz(showDiff)
            CodeSource.DEV -> reloadCurrentFromDev(showDiff)
            null -> {
                // Outside icomposer -> fallback to global multi-branch flag.
                if (projectService.isMultipleBranchEnabled) {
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
        if (path.isNullOrBlank()) return null
        // Backslashes become forward slashes so Windows paths match too. BIZASSET is checked
        // first, so a path that contains both markers counts as BIZASSET.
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
}
