/*
 * Pulls stored test samples for the .groovy script open in the editor and writes them as files in
 * a test folder beside it. loadTestResults takes the selected file under a read action,
 * validateAndGetApiData maps the file's location to an api or function record, and
 * createTestDirectories makes test/saved and test/recent. The two loaders then fetch samples by
 * the record's id and pass each one to a writer that builds file names from sanitized parts and
 * pretty-prints JSON. Fetch and per-sample failures are only logged, while validation failures
 * reach the outer catch as an error notification; a queued VFS refresh then lets the IDE see the
 * new files.
 */
package com.garrorio.intellij.plugins.icomposer.services

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.garrorio.intellij.plugins.icomposer.models.ApiDetail
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * apiService and functionService are read from projectService once, when the service is
 * constructed.
 */
class TestService(private val projectService: IComposerProjectService) {
    private val gson = Gson()
    private val apiService = projectService.apiService
    private val functionService = projectService.functionService

    suspend fun loadTestResults() {
        val project = projectService.project

        try {
            // Get current file from editor
            val currentFile: VirtualFile = ApplicationManager.getApplication().runReadAction<VirtualFile?> {
                FileEditorManager.getInstance(project).selectedFiles.firstOrNull()
            } ?: throw IllegalArgumentException("No active file found in the editor")

            val apiDataInfo = validateAndGetApiData(currentFile, project)
            // The test folder is created in the script's own directory, e.g.
            // workspace/api/getUser.groovy gives workspace/api/test.
            val testFolderPath = createTestDirectories(apiDataInfo.file.parent)

            // Load test data from different sources
            loadSavedTestData(apiDataInfo.apiData, testFolderPath, apiDataInfo.fileName)
            // Each loader catches its own errors, so a failed fetch of saved samples still lets
            // recent samples load, and the success notification is still shown.
            loadRecentTestData(apiDataInfo.apiData, testFolderPath, apiDataInfo.fileName)

            // Refresh virtual file system
            refreshVirtualFileSystem(testFolderPath)

            projectService.showNotification("Test results loaded successfully")
        } catch (e: Exception) {
            projectService.handleApiError(e)
            projectService.showErrorNotification("Failed to load test results: ${e.message}", e)
        }
    }

    private suspend fun validateAndGetApiData(currentFile: VirtualFile, project: com.intellij.openapi.project.Project): ApiDataInfo {
        val workspacePath = project.basePath
            ?: throw IllegalArgumentException("Workspace path not found")

        val file = Paths.get(currentFile.path)

        // Path.startsWith compares whole name elements rather than string prefixes, so
        // /work/proj2/x.groovy is not inside /work/proj.
        if (!file.startsWith(Paths.get(workspacePath))) {
            throw IllegalArgumentException("File is not part of the workspace")
        }

        val parentFolderName = file.parent.fileName.toString()
        // A script directly in an "api" folder uses that name; otherwise the grandparent's name
        // decides, so workspace/function/util/x.groovy resolves to "function", while
        // workspace/function/x.groovy resolves to the workspace folder's name and is rejected
        // below.
        val superFolderName = if (parentFolderName != "api") {
            file.parent.parent?.fileName?.toString()
                ?: throw IllegalArgumentException("Invalid directory structure")
        } else {
            parentFolderName
        }

        // The directory check runs first, so a file of the wrong type in a bad directory fails
        // with the directory error.
        val fileExtension = file.toFile().extension
        if (fileExtension != "groovy") {
            throw IllegalArgumentException("Only .groovy files are supported")
        }

        val fileName = file.fileName.toString().removeSuffix(".groovy")

        // A lookup that returns null is reported the same way as an unknown file, through the
        // elvis throw after the when.
        val apiData = when (superFolderName) {
            "api" -> apiService.getAPIByName(fileName)
            "function" -> functionService.getFunctionByName(fileName)
            else -> throw IllegalArgumentException("Unsupported directory: $superFolderName")
        } ?: throw IllegalArgumentException("API data not found for file: $fileName")

        return ApiDataInfo(file, fileName, superFolderName, apiData)
    }

    private fun createTestDirectories(parentPath: Path): Path {
        // createDirectories does nothing for folders that already exist, so repeated loads reuse
        // the same tree.
        val testPath = parentPath.resolve("test")
        val savedPath = testPath.resolve("saved")
        val recentPath = testPath.resolve("recent")

        // Create directories
        Files.createDirectories(savedPath)
        Files.createDirectories(recentPath)

        return testPath
    }

    private suspend fun loadSavedTestData(apiData: ApiDetail, testFolderPath: Path, fileName: String) {
        try {
            // A record without an id is queried with an empty string.
            val savedData = apiService.getSavedTestData(apiData.id?.toString() ?: "")
            // Only the elements of the current page are written. Each sample is turned into a Gson
            // tree so its fields can be read by name, and a sample that is not a JSON object
            // throws, is logged and is skipped.
            savedData?.elementsInCurrentPage?.forEach { sample ->
                try {
                    val sampleJson = gson.toJsonTree(sample).asJsonObject
                    saveSavedTestFile(sampleJson, testFolderPath, fileName)
                } catch (e: Exception) {
                    projectService.log("Error processing saved sample: ${e.message}")
                }
            }
        } catch (e: Exception) {
            projectService.log("Error fetching saved test data: ${e.message}")
        }
    }

    private suspend fun loadRecentTestData(apiData: ApiDetail, testFolderPath: Path, fileName: String) {
        try {
            val recentData = apiService.getRecentTestData(apiData.id?.toString() ?: "")
            // Only the first five recent samples are written.
            recentData?.elementsInCurrentPage?.take(5)?.forEach { sample ->
                try {
                    val sampleJson = gson.toJsonTree(sample).asJsonObject
                    saveRecentTestFile(sampleJson, testFolderPath, fileName)
                } catch (e: Exception) {
                    projectService.log("Error processing recent sample: ${e.message}")
                }
            }
        } catch (e: Exception) {
            projectService.log("Error fetching recent test data: ${e.message}")
        }
    }

    private fun saveSavedTestFile(sampleJson: JsonObject, testFolderPath: Path, fileName: String) {
        val savedPath = testFolderPath.resolve("saved")
        // The file name serves as its own fallback; if it sanitizes to blank,
        // sanitizeFileNameComponent falls back to "default".
        val baseName = sanitizeFileNameComponent(fileName, fileName)
        // Samples whose descriptions sanitize to the same text map to the same three names, so the
        // later sample's files replace the earlier ones.
        val sampleName = sanitizeFileNameComponent(sampleJson.get("Description")?.asString ?: "default", "default")
        val requestFileName = "$baseName-$sampleName-request.json"
        val responseFileName = "$baseName-$sampleName-response.json"
        val requestParamFileName = "$baseName-$sampleName-request-param.txt"

        // Save request data
        val requestData = sampleJson.get("Payload")?.asString ?: ""
        if (requestData.isNotEmpty()) {
            // A missing or empty field produces no file, while Files.writeString creates the file
            // or overwrites an existing one.
            Files.writeString(savedPath.resolve(requestFileName), formatJson(requestData))
        }

        // Save response data
        val responseData = sampleJson.get("Response")?.asString ?: ""
        if (responseData.isNotEmpty()) {
            Files.writeString(savedPath.resolve(responseFileName), formatJson(responseData))
        }

        // Save request parameters
        val requestParamData = sampleJson.get("RequestParam")?.asString ?: ""
        if (requestParamData.isNotEmpty()) {
            // Request parameters are written as-is, without JSON formatting.
            Files.writeString(savedPath.resolve(requestParamFileName), requestParamData)
        }
    }

    private fun saveRecentTestFile(sampleJson: JsonObject, testFolderPath: Path, fileName: String) {
        val recentPath = testFolderPath.resolve("recent")
        val baseName = sanitizeFileNameComponent(fileName, fileName)
        // When CommentTime is absent, a compact local timestamp with a literal T between date and
        // time is used instead.
        val defaultTimestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss"))
        // Colons in a time value become underscores, e.g. "10:30:00" becomes "10_30_00".
        val timestamp = sanitizeFileNameComponent(sampleJson.get("CommentTime")?.asString ?: defaultTimestamp, defaultTimestamp)
        val requestFileName = "$baseName-$timestamp-request.json"
        val responseFileName = "$baseName-$timestamp-response.json"
        val requestParamFileName = "$baseName-$timestamp-request-param.txt"

        // Save request data
        val requestData = sampleJson.get("Payload")?.asString ?: ""
        if (requestData.isNotEmpty()) {
            Files.writeString(recentPath.resolve(requestFileName), formatJson(requestData))
        }

        // Save response data
        val responseData = sampleJson.get("Response")?.asString ?: ""
        if (responseData.isNotEmpty()) {
            Files.writeString(recentPath.resolve(responseFileName), formatJson(responseData))
        }

        // Save request parameters
        val requestParamData = sampleJson.get("RequestParam")?.asString ?: ""
        if (requestParamData.isNotEmpty()) {
            Files.writeString(recentPath.resolve(requestParamFileName), requestParamData)
        }
    }

    /**
     * A string that fails to parse is returned unchanged, so text that is not JSON is still saved.
     */
    private fun formatJson(jsonString: String): String {
        return try {
            val jsonElement = gson.fromJson(jsonString, JsonElement::class.java)
            val prettyGson = GsonBuilder().setPrettyPrinting().create()
            prettyGson.toJson(jsonElement)
        } catch (e: Exception) {
            jsonString
        }
    }

    private fun refreshVirtualFileSystem(testFolderPath: Path) {
        // The refresh is queued with invokeLater and runs as a write action, so the files written
        // above become visible in the project view.
        ApplicationManager.getApplication().invokeLater {
            ApplicationManager.getApplication().runWriteAction(Runnable {
                val virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(testFolderPath.toString())
                virtualFile?.refresh(false, true)
                VirtualFileManager.getInstance().syncRefresh()
            })
        }
    }

    /**
     * validateAndGetApiData returns an instance only when superFolderName is "api" or "function".
     */
    data class ApiDataInfo(
        val file: Path,
        val fileName: String,
        val superFolderName: String,
        val apiData: ApiDetail
    )

    companion object {
        /**
         * Matches path separators and the other characters that Windows forbids in file names;
         * each match is replaced by an underscore.
         */
        private val INVALID_FILENAME_CHARS = Regex("[\\\\/:*?\"<>|]")
        private val CONTROL_CHARS = Regex("\\p{Cntrl}")
        /**
         * Device names that Windows reserves; sanitizeFileNameComponent compares against them in
         * upper case, so any letter case matches.
         */
        private val WINDOWS_RESERVED_NAMES = setOf(
            "CON", "PRN", "AUX", "NUL",
            "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9",
            "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9"
        )
    }

    private fun sanitizeFileNameComponent(raw: String, fallback: String): String {
        val effectiveFallback = sanitizeValue(fallback).ifBlank { "default" }
        val sanitized = sanitizeValue(raw).ifBlank { effectiveFallback }
        // A reserved name gets a trailing underscore, e.g. "con" becomes "con_".
        return if (WINDOWS_RESERVED_NAMES.contains(sanitized.uppercase(Locale.ROOT))) {
            "${sanitized}_"
        } else {
            sanitized
        }
    }

    private fun sanitizeValue(value: String): String {
        var candidate = value
        // Characters are replaced before trimming, so " a:b. " becomes "a_b." after the trim and
        // "a_b" after trailing dots and spaces are removed.
        candidate = CONTROL_CHARS.replace(candidate, "_")
        candidate = INVALID_FILENAME_CHARS.replace(candidate, "_")
        candidate = candidate.trim()
        candidate = candidate.trimEnd('.', ' ')
        return candidate
    }

}
