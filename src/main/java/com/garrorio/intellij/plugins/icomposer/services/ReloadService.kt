package com.garrorio.intellij.plugins.icomposer.services

import com.google.gson.Gson
import com.garrorio.intellij.plugins.icomposer.models.ModuleInfo
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.vfs.LocalFileSystem
import kotlinx.coroutines.runBlocking
import java.io.File
import java.io.IOException
import java.nio.file.Paths

class ReloadService(private val projectService: IComposerProjectService) {

    private val gson = Gson()
    private val apiService: ApiService = projectService.apiService
    private val functionService: FunctionService = projectService.functionService
    private val dataModelService: DataModelService = projectService.dataModelService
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

        /**
         * Holds the same values as GROOVY_FUNCTION_GROUP and GROOVY_RESTFUL_GROUP.
         */
        private val SUPPORTED_ICMP_GROUPS = listOf("groovy-function", "groovy-restful")

        // Folder name -> level code
        private val LEVEL_TO_RECORD_USAGE = mapOf(
            "Platform" to 2,
            "BusinessCore" to 3,
            "BusinessRegion" to 4,
            "Tenant" to 5
        )
    }

    private fun initIgnore(rootPath: String) {
        val finalGitignorePath = File(rootPath, GITIGNORE_FILE)
        // An existing .gitignore is never overwritten.
        if (finalGitignorePath.exists()) return

        val gitignorePath = File(rootPath, GITIGNORE_TEMP_FILE)

        try {
            val ignoreData =
                "node_modules\nlib\ndoc\nconfig\nsdk\npom.xml\n.idea\n.vscode\n.metadata"

            // The content goes to a temporary name first and is then renamed, so a .gitignore
            // never appears half-written.
            gitignorePath.writeText(ignoreData)

            // renameTo reports failure by returning false, not by throwing, so the result must be
            // checked.
            if (!gitignorePath.renameTo(finalGitignorePath)) {
                throw RuntimeException(
                    "Failed to rename ${gitignorePath.path} to ${finalGitignorePath.path}. " +
                            "Target file may already exist or insufficient permissions."
                )
            }
        } catch (e: Exception) {
            // Any failure removes the temporary file, so a later run does not find a stale copy.
            if (gitignorePath.exists()) {
                try {
                    gitignorePath.delete()
                } catch (deleteException: Exception) {
                    projectService.log("Failed to clean up temporary file ${gitignorePath.path}: ${deleteException.message}")
                }
            }

            // I/O and permission errors are wrapped with the path context; the rename failure
            // above is rethrown unchanged.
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
     * Trims, replaces characters that are invalid in file names with "_", then drops all
     * whitespace. For example, " a/b c " becomes "a_bc", and "   " becomes "unnamed".
     */
    private fun sanitizePathSegment(value: String): String {
        return value.trim()
            .replace(Regex("[\\\\/:*?\"<>|]"), "_")
            .replace(Regex("\\s+"), "")
            .ifBlank { "unnamed" }
    }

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

        // runBlocking holds this call until every level has finished, so the refresh and the error
        // summary below see all files and every entry added to errorModelFiles.
        runBlocking {
            reloadAllModelsLevels(foldersToProcess, rootSrcPath, this@ReloadService, groups, errorModelFiles, modules)
        }

        // 刷新文件系统
        ApplicationManager.getApplication().invokeLater {
            val virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(rootSrcPath)
            virtualFile?.refresh(false, true)
        }

        if (errorModelFiles.isNotEmpty()) {
            projectService.showErrorNotification("Completed with errors in Model: ${errorModelFiles.joinToString()}")
        } else {
            projectService.showNotification("All models loaded successfully!")
        }
    }

}
