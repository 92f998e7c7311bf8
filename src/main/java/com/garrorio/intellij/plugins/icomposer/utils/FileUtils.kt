/*
 * Writes and reads text files for the plugin and exports API samples from JSON objects into a
 * folder. The two save methods take the Payload, RequestParam and Response strings from a sample.
 * For each one they pick a json or txt extension by trying to parse the text as a JSON object, and
 * build a file name from the API name and a cleaned label. Each path then goes through
 * resolveInFolder before writeToFile. writeToFile refreshes the IDE's local file system so the new
 * file shows up. Both save methods return the paths they actually wrote, in request, parameter,
 * response order.
 */
package com.garrorio.intellij.plugins.icomposer.utils

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths

/**
 * Utility functions for file operations
 */
object FileUtils {

    fun createDirectoryIfNotExists(path: String): File {
        val dir = File(path)
        if (!dir.exists()) {
            // A failed mkdirs is ignored, and the File is returned whether or not the directory
            // exists now.
            dir.mkdirs()
        }
        return dir
    }

    fun writeToFile(filePath: String, content: String) {
        val file = File(filePath)
        // Parent folders are created first so writeText does not fail on a missing folder. A bare
        // file name has no parent and skips this step.
        file.parentFile?.mkdirs()
        file.writeText(content, Charsets.UTF_8)

        // Makes the IDE's virtual file system aware of the written file. The VirtualFile that
        // comes back is discarded.
        LocalFileSystem.getInstance().refreshAndFindFileByPath(filePath)
    }

    fun readFromFile(filePath: String): String? {
        val file = File(filePath)
        // null marks a missing file, which is different from an empty file that returns "".
        return if (file.exists()) file.readText(Charsets.UTF_8) else null
    }

    fun getSampleFileName(sample: JsonObject, element: JsonObject): String {
        val sampleName = sample.get("Name")?.asString ?: "sample"
        val apiName = element.get("Name")?.asString ?: "api"
        // For example, sample Name "ok" and element Name "Login" give "Login_ok.json".
        return "${apiName}_${sampleName}.json"
    }

    // 保存 Recent Sample 到文件
    fun saveSample(sample: JsonObject, apiData: JsonObject, folderPath: String): List<String> {
        val savedFiles = mutableListOf<String>()
        val commentTime = sample.get("CommentTime")?.asString
        // Without a CommentTime nothing is written and the returned list is empty.
        if (commentTime != null) {
            // 把 commentTime 中的非字母、非数字字符去掉
            val cleanCommentTime = commentTime.replace(Regex("[^a-zA-Z0-9]"), "")

            // Save Payload
            val payload = sample.get("Payload")?.asString
            if (payload != null) {
                val type = if(checkFormatJson(payload)) "json" else "txt"
                // For example, API Login with CommentTime "x-1 2" and a JSON payload gives
                // Login-recentsample-x12-request.json. A missing API Name is written into the file
                // name as the text null.
                val fileName = "${apiData.get("Name")?.asString}-recentsample-${cleanCommentTime}-request.${type}"
                val filePath = resolveInFolder(folderPath, fileName)
                // The label has its punctuation removed but the API name does not. A name that
                // would resolve outside the folder, such as one holding ../, is skipped and left
                // out of the result.
                if (filePath != null) {
                    writeToFile(filePath, payload)
                    savedFiles.add(filePath)
                }
            }

            // Save RequestParam
            val requestParam = sample.get("RequestParam")?.asString
            if (requestParam != null) {
                val type = if(checkFormatJson(requestParam)) "json" else "txt"
                val fileName = "${apiData.get("Name")?.asString}-recentsample-${cleanCommentTime}-parameter.${type}"
                val filePath = resolveInFolder(folderPath, fileName)
                if (filePath != null) {
                    writeToFile(filePath, requestParam)
                    savedFiles.add(filePath)
                }
            }

            // Save Response
            val response = sample.get("Response")?.asString
            if (response != null) {
                val type = if(checkFormatJson(response)) "json" else "txt"
                val fileName = "${apiData.get("Name")?.asString}-recentsample-${cleanCommentTime}-response.${type}"
                val filePath = resolveInFolder(folderPath, fileName)
                if (filePath != null) {
                    writeToFile(filePath, response)
                    savedFiles.add(filePath)
                }
            }
        }
        return savedFiles
    }

    private val gson = Gson()

    private fun checkFormatJson(content: String): Boolean {
        try {
            // Only a JSON object counts. An array or a bare number throws here and so gets the txt
            // extension.
            gson.fromJson(content, JsonObject::class.java)
            return true
        } catch (e: Exception) {
            return false
        }
    }

    private fun resolveInFolder(folderPath: String, fileName: String): String? {
        // Both paths are made absolute and normalized so that .. segments collapse before the
        // comparison.
        val base = Paths.get(folderPath).toAbsolutePath().normalize()
        val path = Paths.get(folderPath, fileName)
        val target = path.toAbsolutePath().normalize()
        // Accepts only a target strictly inside the base. With folder /out, a.json passes,
        // ../x.json normalizes to /x.json and is rejected, and a name that resolves to /out itself
        // is rejected too. The path returned is the unnormalized one.
        return if (target.startsWith(base) && target != base) path.toString() else null
    }

    // 保存 Default Sample 到文件
    fun saveDefaultSample(sample: JsonObject, apiData: JsonObject, folderPath: String): List<String> {
        val savedFiles = mutableListOf<String>()
        val description = sample.get("Description")?.asString
        // Same flow as saveSample, but keyed on Description and with mysample in the file names.
        // Without a Description the result is empty.
        if (description != null) {
            // 把 description 中的非字母、非数字字符去掉
            val cleanDescription = description.replace(Regex("[^a-zA-Z0-9]"), "")

            // Save Payload
            val payload = sample.get("Payload")?.asString
            if (payload != null) {
                val type = if(checkFormatJson(payload)) "json" else "txt"
                val fileName = "${apiData.get("Name")?.asString}-mysample-${cleanDescription}-request.${type}"
                val filePath = resolveInFolder(folderPath, fileName)
                if (filePath != null) {
                    writeToFile(filePath, payload)
                    savedFiles.add(filePath)
                }
            }

            // Save RequestParam
            val requestParam = sample.get("RequestParam")?.asString
            if (requestParam != null) {
                val type = if(checkFormatJson(requestParam)) "json" else "txt"
                val fileName = "${apiData.get("Name")?.asString}-mysample-${cleanDescription}-parameter.${type}"
                val filePath = resolveInFolder(folderPath, fileName)
                if (filePath != null) {
                    writeToFile(filePath, requestParam)
                    savedFiles.add(filePath)
                }
            }

            // Save Response
            val response = sample.get("Response")?.asString
            if (response != null) {
                val type = if(checkFormatJson(response)) "json" else "txt"
                val fileName = "${apiData.get("Name")?.asString}-mysample-${cleanDescription}-response.${type}"
                val filePath = resolveInFolder(folderPath, fileName)
                if (filePath != null) {
                    writeToFile(filePath, response)
                    savedFiles.add(filePath)
                }
            }
        }

        return savedFiles
    }

    fun findFileInProject(project: Project, relativePath: String): VirtualFile? {
        // A project with no base path gives null instead of resolving against the working
        // directory.
        val basePath = project.basePath ?: return null
        val fullPath = Paths.get(basePath, relativePath).toString()
        // Only looks up files the virtual file system already knows about. Unlike writeToFile, it
        // does not refresh first.
        return LocalFileSystem.getInstance().findFileByPath(fullPath)
    }

    fun getFileExtension(fileName: String): String {
        val lastDotIndex = fileName.lastIndexOf('.')
        // The > 0 check treats a leading dot as no extension: .gitignore gives "", a.tar.gz gives
        // gz, and a trailing dot gives "".
        return if (lastDotIndex > 0) fileName.substring(lastDotIndex + 1) else ""
    }

    fun fileExists(path: String): Boolean {
        return Files.exists(Paths.get(path))
    }
}
