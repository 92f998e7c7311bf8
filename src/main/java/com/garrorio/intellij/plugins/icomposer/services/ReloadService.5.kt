package com.garrorio.intellij.plugins.icomposer.services

import com.garrorio.intellij.plugins.icomposer.diff.SmartDiffHandler
import com.garrorio.intellij.plugins.icomposer.models.ApiDetail
import com.garrorio.intellij.plugins.icomposer.models.GroupConfigurationItem
import com.garrorio.intellij.plugins.icomposer.models.ModuleInfo
import com.garrorio.intellij.plugins.icomposer.utils.MetadataPathUtils
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

class ReloadService(
    private val projectService: IComposerProjectService,
    private val apiService: ApiService,
    private val functionService: FunctionService
) {

    private suspend fun performTraditionalReload(fileInfo: FileInfo, remoteContent: String) {
        val file = fileInfo.filePath.toFile()

        // 写入远程文件到本地
        writeFile(file, remoteContent, fileInfo.currentFile)

        // Metadata refresh runs only after the file is written, and its failure is only logged, so
        // the reload still counts as done and the success notice is shown.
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
        // The parent folder name picks the lookup service; any folder other than api, model or
        // function throws, and this stage only logs that.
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
            // Each environment has its own try, so an MC failure does not stop the Test update.
            projectService.log("Failed to update MC metadata for $fileName: ${e.message}")
        }

        // 2. Test环境 (如果配置了)
        try {
            val config = projectService.config
            // Test is skipped when no test URL is set or it equals the MC URL, which would only
            // fetch the same data again.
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

    private fun saveMcMetadata(data: Any, type: String, fileName: String) {
        val metadataFilePath = MetadataPathUtils.getMetadataFile(projectService.project, type, fileName)
        // Every branch yields the type itself, so the payload key always equals the type string.
        val payloadKey = when (type) {
            "api" -> "api"
            "model" -> "model"
            "function" -> "function"
            else -> type
        }
        // The payload sits beside a "local" block; savedAt is an ISO-8601 UTC instant from
        // Instant.toString().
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
        // The target path depends only on type and file name, not on environment; the environment
        // is recorded only inside the JSON.
        Files.writeString(metadataFilePath, jsonContent)
    }

    private fun saveTestMetadata(data: Any, type: String, fileName: String) {
        // Same path lookup as saveMcMetadata, so when both run, this later write replaces the MC
        // file contents.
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
        // Both callback arguments are ignored; any proceed signal from the diff runs onProceed.
        val smartDiffHandler = SmartDiffHandler(project, fileName, localContent, remoteContent) { _, _ ->
            onProceed()
        }
        smartDiffHandler.showSmartDiff()
    }

    // 刷新 VFS 并从磁盘重新加载文档
    private fun refreshFile(file: VirtualFile) {
        // Blocks until the EDT runs this. The VFS refresh comes first so reloadFiles reads the new
        // disk content, not the stale snapshot.
        ApplicationManager.getApplication().invokeAndWait {
            VfsUtil.markDirtyAndRefresh(false, false, false, file)
            FileDocumentManager.getInstance().reloadFiles(file)
        }
    }

    suspend fun getAllGroups(): List<GroupConfigurationItem> {
        return apiService.getAllGroups()
    }

    suspend fun reloadAllCodeAuto() {
        // The multi-branch setting decides the source; reloadAllCodeFromDev bypasses it.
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
}
