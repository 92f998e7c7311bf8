package com.garrorio.intellij.plugins.icomposer.services

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.util.Computable
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking

class ReloadService(
    private val projectService: IComposerProjectService,
    private val apiService: ApiService,
    private val functionService: FunctionService,
    private val dataModelService: DataModelService
) {

    /**
     * Reloads the current file from remote server using multi-branch approach
     */
    suspend fun reloadCurrentFromBiz(showDiff: Boolean = true) {
        reloadCurrentWithMultiBranch(showDiff)
    }

    private suspend fun getCurrentFileInfo(): FileInfo {
        val project = projectService.getProject()
        // Editor selection is read inside a read action, and only the first selected file is used.
        val currentFile = ApplicationManager.getApplication().runReadAction(Computable<VirtualFile?> {
            FileEditorManager.getInstance(project).selectedFiles.firstOrNull()
        }) ?: throw IllegalArgumentException("No active file found in the editor")

        val (filePath, fileName, _) = validateAndParseFile(currentFile, project)

        // A missing local file yields "", which the diff step treats as having no local copy.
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
            parentPath = filePath.parent.toString()
        )
    }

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

        // With no local content there is nothing to compare, so the reload runs at once even when
        // showDiff is true.
        if (showDiff && fileInfo.localContent.isNotEmpty()) {
            // Show diff dialog
            ApplicationManager.getApplication().invokeLater {
                showIntelliJDiff(projectService.getProject(), fileInfo.fileName, fileInfo.localContent, remoteContent) {
                    // The diff callback is not a suspend function, so runBlocking runs onReload to
                    // completion on whichever thread invokes the callback, blocking that thread
                    // meanwhile.
                    runBlocking {
                        onReload()
                    }
                }
            }
        } else {
            onReload()
        }
    }

    private suspend fun writeFile(filePath: File, content: String, currentFile: VirtualFile) {
        Files.writeString(filePath.toPath(), content)
        // The write goes through java.nio, so the IDE's view of the file lags until this refresh,
        // which is queued on the UI thread.
        ApplicationManager.getApplication().invokeLater {
            refreshFile(currentFile)
        }
    }
    
    private suspend fun writeFileAndUpdateHash(filePath: File, content: String, currentFile: VirtualFile) {
        writeFile(filePath, content, currentFile)
        
        // Update hash after successful file write
        try {
            val hashService = projectService.getHashService()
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

    private suspend fun getRemoteContentForTraditional(fileName: String, filePath: Path): String {
        val fileTypeFolder = getSuperFolderName(filePath)
        
        return when (fileTypeFolder) {
            "api" -> {
                val apiDetail = apiService.getAPIByName(fileName)
                apiDetail?.content
            }
            "model" -> {
                val dataModelDetail = dataModelService.getDataModelByName(fileName)
                dataModelDetail?.content
            }
            "function" -> {
                val functionDetail = functionService.getFunctionByName(fileName)
                functionDetail?.content
            }
            else -> throw IllegalArgumentException("Unsupported directory: $fileTypeFolder")
        } ?: throw IllegalArgumentException("Remote data not found for file: $fileName")
    }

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


}
