/*
 * Pulls a configuration catalogue from the MC server and mirrors it into the project directory.
 * loadConfig posts a "full" request, walks each top-level category, creates a directory for it
 * under the project base, and hands a "DOC" array to processDOCCategory or an "SDK" object to
 * processSDKCategory. Any other category only gets its empty directory. Both handlers start one
 * coroutine per item and wait for all of them, so a failed item is logged without stopping its
 * siblings. Every path built from a server-supplied name goes through resolveInside, and a VFS
 * refresh is queued at the end so the IDE sees the written files.
 */
package com.garrorio.intellij.plugins.icomposer.services

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.garrorio.intellij.plugins.icomposer.common.Environment
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFileManager
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import java.io.File

class ConfigService(private val projectService: IComposerProjectService) {

    private val gson = Gson()
    private val logger = Logger.getInstance(ConfigService::class.java)

    suspend fun loadConfig() {
        // This throws before the try block, so a missing base path reaches the caller instead of
        // the error notification.
        val projectDir = projectService.project.basePath ?: throw IllegalStateException("Project base path not found")

        projectService.log("Fetching configuration list from server...")

        // A failed request, a response that is not a JSON object (asJsonObject throws), or any
        // other error here ends the whole load with one logged error and notification. Per-item
        // failures are caught inside the category handlers instead.
        try {
            // Step 1: Get config list
            val fullConfigResponse = postConfig("full")

            // Parse response
            val configsJsonObject = JsonParser.parseString(fullConfigResponse).asJsonObject

            // Step 2: Process each category
            for ((category, categoryData) in configsJsonObject.entrySet()) {
                projectService.log("Processing category: $category")

                // Create category directory
                val categoryDir = resolveInside(File(projectDir), category)
                // resolveInside returns null for a name such as "../x" that canonicalizes outside
                // the project directory.
                if (categoryDir == null) {
                    projectService.log("Skipping category with invalid name: $category")
                    continue
                }
                if (!categoryDir.exists()) {
                    categoryDir.mkdirs()
                }

                when {
                    // Both the exact name and the expected JSON shape must match. A "DOC" value
                    // that is an object falls through and leaves only the directory.
                    category == "DOC" && categoryData.isJsonArray -> {
                        processDOCCategory(categoryData.asJsonArray, categoryDir)
                    }
                    category == "SDK" && categoryData.isJsonObject -> {
                        processSDKCategory(categoryData.asJsonObject, categoryDir)
                    }
                }
            }

            projectService.log("Configuration loading completed.")
            projectService.showNotification("Configuration loaded successfully")

            // Refresh project directory
            ApplicationManager.getApplication().invokeLater {
                // This runs later on the UI thread. markDirtyAndRefresh(async=false,
                // recursive=true, reloadChildren=true) rescans the whole project tree, and nothing
                // is refreshed if the VFS has no file for the path.
                val virtualProjectDir = VirtualFileManager.getInstance().findFileByNioPath(File(projectDir).toPath())
                if (virtualProjectDir != null) {
                    VfsUtil.markDirtyAndRefresh(false, true, true, virtualProjectDir)
                }
            }

        } catch (e: Exception) {
            logger.error("Failed to load configuration", e)
            projectService.showErrorNotification("Failed to load configuration", e)
        }
    }

    private suspend fun processDOCCategory(docArray: JsonArray, docDir: File) {
        val docItems = mutableListOf<JsonObject>()

        // Collect all document items
        for (item in docArray) {
            // Entries that are not objects are dropped without a log line.
            if (item.isJsonObject) {
                docItems.add(item.asJsonObject)
            }
        }

        if (docItems.isEmpty()) {
            projectService.log("No documents found in DOC category")
            return
        }

        projectService.log("Found ${docItems.size} documents, downloading concurrently...")

        coroutineScope {
            // Create coroutines for each document
            val deferredDocuments = docItems.map { docItem ->
                async {
                    try {
                        // An entry missing any of the three keys ends its coroutine with no log. A
                        // key holding JSON null makes asString throw, which the catch below
                        // reports.
                        val dataCate = docItem.get("DataCate")?.asString ?: return@async
                        val dataId = docItem.get("DataId")?.asString ?: return@async
                        val display = docItem.get("Display")?.asString ?: return@async

                        projectService.log("Downloading document: $display")

                        // Download document
                        val documentContent = postConfig("single", dataCate, dataId, display)

                        // Format content
                        val formattedContent = try {
                            // When the body is a JSON string literal, Gson decodes it, so
                            // "\"a\\nb\"" becomes a, a newline, then b. If parsing throws, the raw
                            // response is written as is.
                            gson.fromJson(documentContent, String::class.java)
                        } catch (e: Exception) {
                            documentContent
                        }

                        // Write to file
                        val fileName = "$display.md"
                        // Display comes from the server, so a name escaping docDir throws here and
                        // the catch below skips that document.
                        val docFile = resolveInside(docDir, fileName)
                            ?: throw IllegalArgumentException("Invalid document name: $display")
                        // An existing file with the same name is replaced.
                        docFile.writeText(formattedContent, Charsets.UTF_8)

                        projectService.log("Downloaded: $display")

                    } catch (e: Exception) {
                        // Catching here keeps one failure from cancelling the sibling downloads in
                        // coroutineScope, so awaitAll does not rethrow.
                        logger.error("Failed to download document", e)
                        projectService.log("Failed to download document: ${e.message}")
                    }
                }
            }

            // Wait for all downloads to complete
            deferredDocuments.awaitAll()
        }
        projectService.log("DOC category processing completed")
    }

    private suspend fun processSDKCategory(sdkObject: JsonObject, sdkDir: File) {
        // One LoadSdkService instance is shared by every SDK coroutine below.
        val loadSdkService = LoadSdkService(projectService)

        // Process SDK entries
        projectService.log("Processing SDK category...")

        // Get all SDK entries
        val sdkNames = sdkObject.keySet()

        if (sdkNames.isEmpty()) {
            projectService.log("No SDKs found in SDK category")
            return
        }

        projectService.log("Found ${sdkNames.size} SDKs, processing...")

        coroutineScope {
            // Create coroutines for each SDK
            val deferredSDKs = sdkNames.map { sdkName ->
                async {
                    try {
                        projectService.log("Processing SDK: $sdkName")

                        // Create SDK-specific directory
                        val sdkFolder = resolveInside(sdkDir, sdkName)
                            ?: throw IllegalArgumentException("Invalid SDK name: $sdkName")
                        if (!sdkFolder.exists()) {
                            sdkFolder.mkdirs()
                        }

                        // Get swagger JSON for this SDK
                        loadSdkService.getSwaggerJsonByName(sdkFolder.toString(), sdkName)

                        // Get SDK method list
                        val methodList = loadSdkService.getSdkMethodList(sdkFolder.toString(), sdkName)

                        // A null list only changes the log message, and the SDK still counts as
                        // processed.
                        if (methodList != null) {
                            projectService.log("Successfully processed SDK: $sdkName with ${methodList.size()} methods")
                        } else {
                            projectService.log("No methods found for SDK: $sdkName")
                        }

                    } catch (e: Exception) {
                        logger.error("Failed to process SDK: $sdkName", e)
                        projectService.log("Failed to process SDK: $sdkName - ${e.message}")
                    }
                }
            }

            // Wait for all SDK processing to complete
            deferredSDKs.awaitAll()
        }
        projectService.log("SDK category processing completed")
    }

    private fun resolveInside(base: File, name: String): File? {
        val file = File(base, name)
        val basePath = base.canonicalFile.toPath()
        // Canonical paths resolve ".." and symlinks. Path.startsWith compares whole components, so
        // with base /p the name "../etc" gives /etc and null, and /p/docs is not taken as inside
        // /p/doc. The names "" and "." resolve to base itself and are accepted.
        return if (file.canonicalFile.toPath().startsWith(basePath)) file else null
    }

    /**
     * The empty defaults serve the "full" catalogue request. A "single" request fills all three
     * fields to pick one document.
     */
    private fun postConfig(extractType: String, dataCate: String = "", dataId: String = "", display: String = ""): String {
        val config = projectService.getConfig()
        val url = config.mcUrl

        // A new client is created on every call, including each concurrent document download.
        val client = projectService.apiClient.createHttpClient(url, null, Environment.MC)

        val params = mapOf("extractType" to extractType)

        // Build request body
        val requestBody = mapOf(
            "DataCate" to dataCate,
            "DataId" to dataId,
            "Display" to display
        )

        // Send POST request
        val urlPath = "/api/platform/api-orchestration-test/v1/flow/AI_Chat_Resource_Select"
        // The query is joined as plain text, so extractType "full" gives
        // ".../AI_Chat_Resource_Select?extractType=full".
        val fullUrl = "$urlPath?" + params.entries.joinToString("&") { "${it.key}=${it.value}" }
        return client.post(fullUrl, requestBody)
    }
}
