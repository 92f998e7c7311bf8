/*
 * Downloads SDK descriptions from an HTTP API and writes them as files under the project, then
 * refreshes the IDE's virtual file system so the files show up. initSdkFile fetches the list of
 * all SDKs, makes one subfolder per SDK under "sdk" and saves each SDK's swagger JSON there,
 * running all SDKs in parallel. loadCurrentSdkSampleAndClient treats the folder of the active
 * editor file as an SDK client name, fetches its method list, and saves a full and a simple Groovy
 * file per method in sequential batches. All requests share one lazily created HTTP client, a
 * 30-permit semaphore caps concurrent per-method downloads, and errorMethods collects the names of
 * files whose download failed. Both entry points run in IntelliJ background tasks that block on
 * coroutines and report results through project notifications.
 */
package com.garrorio.intellij.plugins.icomposer.services

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.garrorio.intellij.plugins.icomposer.common.ApiClient
import com.garrorio.intellij.plugins.icomposer.common.Environment
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileManager
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore

class LoadSdkService(private val projectService: IComposerProjectService) {

    private val gson = Gson()
    private val apiService = projectService.apiService
    private val functionService = projectService.functionService
    val commonTools = projectService.getCommonTools()
    /**
     * Synchronized because the concurrent async jobs in getMethodByName append to it from
     * IO-dispatcher threads; initSdkFile clears it and reads it back at the end of its run.
     */
    private val errorMethods = Collections.synchronizedList(mutableListOf<String>())
    /**
     * Shared by every getMethodByName call on this instance, so at most 30 methods download at
     * once, however many batches or callers are active.
     */
    private val semaphore = Semaphore(30)

    private var cachedClient: ApiClient.HttpClient? = null

    /**
     * Creates the client on first use and reuses it for every later request of this service.
     */
    private fun getHttpClient(): ApiClient.HttpClient {
        if (cachedClient == null) {
            cachedClient = projectService.apiClient.createHttpClient(null, null, Environment.MC)
        }
        return cachedClient!!
    }

    /**
     * Resolves child against the absolute, normalized parent and rejects anything that leaves it;
     * with parent "/ws/sdk", child "A" gives "/ws/sdk/A", while "../x" normalizes to "/ws/x" and
     * throws. Path.startsWith compares whole name elements, so "/ws/sdk2" does not count as inside
     * "/ws/sdk".
     */
    private fun resolveInside(parentPath: String, child: String): Path {
        val base = Paths.get(parentPath).toAbsolutePath().normalize()
        val resolved = base.resolve(child).normalize()
        if (!resolved.startsWith(base)) {
            throw IllegalArgumentException("Invalid file name: $child")
        }
        return resolved
    }

    /**
     * Parses the text and re-serializes it with indentation; if Gson cannot parse it, the input is
     * returned unchanged, so callers always get something to write.
     */
    private fun formatJson(jsonString: String): String {
        return try {
            val jsonElement = gson.fromJson(jsonString, JsonElement::class.java)
            val prettyGson = GsonBuilder().setPrettyPrinting().create()
            prettyGson.toJson(jsonElement)
        } catch (_: Exception) {
            jsonString
        }
    }

    // Function to refresh the Virtual File System
    private fun refreshVirtualFileSystem(sdkFolderPath: Path) {
        // VFS changes must happen on the UI thread inside a write action, so the work is queued
        // with invokeLater and this method returns before the refresh has run.
        ApplicationManager.getApplication().invokeLater {
            ApplicationManager.getApplication().runWriteAction {
                try {
                    // Refresh the folder recursively
                    LocalFileSystem.getInstance()
                        .refreshAndFindFileByPath(sdkFolderPath.toString())
                        ?.refresh(false, true)

                    // Synchronously refresh the entire VFS (ensures new files appear)
                    VirtualFileManager.getInstance().syncRefresh()

                    projectService.log("Virtual File System refreshed for: $sdkFolderPath")
                } catch (e: Exception) {
                    projectService.log("Failed to refresh VFS: ${e.message}")
                }
            }
        }
    }

    /**
     * Fetches the list of all SDKs, writes it pretty-printed to a fixed file name in parentPath
     * and returns the parsed object. An empty response yields null without writing a file; any
     * failure is reported to handleApiError and then rethrown to the caller.
     */
    suspend fun getSdkJson(parentPath: String): JsonObject? = withContext(Dispatchers.IO) {
        try {
            val httpClient = getHttpClient()
            val data = httpClient.get("/platform/api-orchestration-test/v1/flow/AI_Sdk_IDE_extract?extractType=allSDK")
            if (data.isNotEmpty()) {
                val jsonData = gson.fromJson(data, JsonObject::class.java)
                val fileName = "allGarroRioSdk.json"
                val filePath = Paths.get(parentPath, fileName)
                // The parsed object is serialized compactly and then re-parsed by formatJson to
                // get indented output.
                val formattedJson = formatJson(gson.toJson(jsonData))
                Files.writeString(filePath, formattedJson, Charsets.UTF_8)
                projectService.log("All SDK JSON file saved successfully: $filePath")
                return@withContext jsonData
            }
            return@withContext null
        } catch (error: Exception) {
            projectService.handleApiError(error)
            throw error
        }
    }

    /**
     * Downloads the full and the simple Groovy source for one method in parallel; for parent "A"
     * and method "b" the files are "A_b_fullSDK.groovy" and "A_b_simpleSDK.groovy". Each download
     * catches its own errors, records the file name in errorMethods and reports it, so one failing
     * download neither cancels the other nor makes this call throw.
     */
    suspend fun getMethodByName(parentPath: String, parentName: String, methodName: String): List<Unit> =
        withContext(Dispatchers.IO) {
            // Acquired before the try so that release in finally runs only after a permit was
            // actually obtained, including on cancellation.
            semaphore.acquire()
            try {
                val httpClient = getHttpClient()
                projectService.log("Processing method: $parentName.$methodName")
                val fullFileName = "${parentName}_${methodName}_fullSDK.groovy"
                val simpleFileName = "${parentName}_${methodName}_simpleSDK.groovy"

                coroutineScope {
                    val fullJob = async {
                        try {
                            val fullData =
                                httpClient.get("/platform/api-orchestration-test/v1/flow/AI_Sdk_IDE_extract?extractType=sdkFull&sdkClient=$parentName&sdkMethod=$methodName")
                            if (fullData.isNotEmpty()) {
                                // When the body is a JSON string literal, Gson unescapes it to
                                // plain code text; when Gson rejects the body, the raw response is
                                // written as is.
                                val formattedCode = try {
                                    gson.fromJson(fullData, String::class.java)
                                } catch (_: Exception) {
                                    fullData
                                }
                                val fullFilePath = resolveInside(parentPath, fullFileName)
                                Files.writeString(fullFilePath, formattedCode, Charsets.UTF_8)
                                projectService.log("Saved fullSDK: $fullFileName")
                            } else {
                                projectService.log("Empty response for fullSDK: $fullFileName")
                            }
                        } catch (error: Exception) {
                            errorMethods.add(fullFileName)
                            projectService.log("Error processing fullSDK $fullFileName: ${error.message}")
                            projectService.handleApiError(error)
                        }
                    }

                    val simpleJob = async {
                        try {
                            val simpleData =
                                httpClient.get("/platform/api-orchestration-test/v1/flow/AI_Sdk_IDE_extract?extractType=sdkSimple&sdkClient=$parentName&sdkMethod=$methodName")
                            if (simpleData.isNotEmpty()) {
                                val formattedCode = try {
                                    gson.fromJson(simpleData, String::class.java)
                                } catch (_: Exception) {
                                    simpleData
                                }
                                val simpleFilePath = resolveInside(parentPath, simpleFileName)
                                Files.writeString(simpleFilePath, formattedCode, Charsets.UTF_8)
                                projectService.log("Saved simpleSDK: $simpleFileName")
                            } else {
                                projectService.log("Empty response for simpleSDK: $simpleFileName")
                            }
                        } catch (error: Exception) {
                            errorMethods.add(simpleFileName)
                            projectService.log("Error processing simpleSDK $simpleFileName: ${error.message}")
                            projectService.handleApiError(error)
                        }
                    }

                    awaitAll(fullJob, simpleJob)
                }
            } finally {
                semaphore.release()
            }
        }

    /**
     * Fetches the method names of one SDK client and runs getMethodByName for each, returning the
     * parsed array, or null on an empty response or on any error, which is reported rather than
     * rethrown.
     */
    suspend fun getSdkMethodList(
        parentPath: String,
        name: String,
        indicator: ProgressIndicator? = null
    ): JsonArray? = withContext(Dispatchers.IO) {
        try {
            val httpClient = getHttpClient()
            val data: String =
                httpClient.get("/platform/api-orchestration-test/v1/flow/AI_Sdk_IDE_extract?extractType=apiListBySDK&sdkClient=$name")
            if (data.isNotEmpty()) {
                val methodList = gson.fromJson(data, JsonArray::class.java)
                val totalMethods = methodList.size()
                indicator?.text = "Processing ${totalMethods} methods for $name"

                // Batches run one after another, each waiting for all of its jobs; 40 methods with
                // size 15 run as 15, 15 and 10, while the client named here is processed one
                // method at a time. An empty list produces no batches, so the division below never
                // sees zero.
                val batchSize = if (name == "MagnetoSdkClient") 1 else 15
                val processedCounter = AtomicInteger(0)

                methodList.chunked(batchSize).forEach { batch ->
                    coroutineScope {
                        val batchJobs = batch.map { methodElement ->
                            async {
                                try {
                                    val methodName = methodElement.asString
                                    getMethodByName(parentPath, name, methodName)
                                    val currentCount = processedCounter.incrementAndGet()
                                    // The indicator is updated only every fifth method and on the
                                    // last one; with 12 methods it changes at 5, 10 and 12, for
                                    // example fraction 10/12, about 0.83.
                                    if (currentCount % 5 == 0 || currentCount == totalMethods) {
                                        indicator?.fraction = currentCount.toDouble() / totalMethods
                                        indicator?.text2 = "Processed $currentCount/$totalMethods methods"
                                    }
                                } catch (error: Exception) {
                                    projectService.log("Failed to process method: ${methodElement.asString} - ${error.message}")
                                    projectService.handleApiError(error)
                                    val currentCount = processedCounter.incrementAndGet()
                                    if (currentCount % 5 == 0 || currentCount == totalMethods) {
                                        indicator?.fraction = currentCount.toDouble() / totalMethods
                                        indicator?.text2 = "Processed $currentCount/$totalMethods methods (with errors)"
                                    }
                                }
                            }
                        }
                        batchJobs.awaitAll()
                    }
                }
                return@withContext methodList
            }
            return@withContext null
        } catch (error: Exception) {
            projectService.handleApiError(error)
            return@withContext null
        }
    }

    /**
     * Fetches one SDK's swagger definition, writes it pretty-printed as "<name>_swagger.json"
     * inside parentPath and returns it; empty responses give null, and errors are reported and
     * rethrown so the caller can count the SDK as failed.
     */
    suspend fun getSwaggerJsonByName(parentPath: String, name: String): JsonObject? = withContext(Dispatchers.IO) {
        try {
            val httpClient = getHttpClient()
            val data: String =
                httpClient.get("/platform/api-orchestration-test/v1/flow/AI_Sdk_IDE_extract?extractType=sdkSwagger&sdkClient=$name")
            if (data.isNotEmpty()) {
                val jsonData = gson.fromJson(data, JsonObject::class.java)
                val fileName = "${name}_swagger.json"
                val filePath = resolveInside(parentPath, fileName)
                val formattedJson = formatJson(gson.toJson(jsonData))
                Files.writeString(filePath, formattedJson, Charsets.UTF_8)
                projectService.log("Swagger JSON file saved successfully: $filePath")
                return@withContext jsonData
            }
            return@withContext null
        } catch (error: Exception) {
            projectService.handleApiError(error)
            throw error
        }
    }

    /**
     * Returns as soon as the background task is queued, without waiting for the downloads. Needs
     * an open project base path, otherwise it shows an error and does nothing.
     */
    suspend fun initSdkFile(project: Project, isAll: Boolean = false) {
        val workspaceFolder = project.basePath ?: run {
            projectService.showErrorNotification("No workspace folder is opened.")
            return
        }
        val rootPath = Paths.get(workspaceFolder, "sdk").toFile()
        if (!rootPath.exists()) {
            rootPath.mkdirs()
        }
        // Cleared here so failures from an earlier run are not reported again in this run's
        // summary.
        errorMethods.clear()

        ProgressManager.getInstance().run(object : Task.Backgroundable(project, "Loading SDKs...") {
            override fun run(indicator: ProgressIndicator) {
                indicator.isIndeterminate = false
                try {
                    // The background task body is not a coroutine, so runBlocking bridges it to
                    // the suspend functions and keeps the task alive until every SDK job finishes.
                    runBlocking {
                        val sdkJson = getSdkJson(rootPath.toString())
                        val sdkdomain = sdkJson?.get("sdkdomain")
                        // A null result from getSdkJson also lands here, because null is not a
                        // JsonArray, and the message then ends in "null"; the outer catch turns
                        // the exception into an error notification.
                        if (sdkdomain !is JsonArray) {
                            throw IllegalArgumentException("Invalid 'sdkdomain': Expected JsonArray but got ${sdkdomain?.javaClass?.simpleName}")
                        }
                        val totalSdks = sdkdomain.size()

                        coroutineScope {
                            val completedCount = AtomicInteger(0)
                            // All SDKs start at once with no batching; each job's errors from
                            // getSwaggerJsonByName are caught per SDK so siblings keep running.
                            val sdkJobs = sdkdomain.map { sdkElement ->
                                async {
                                    // A missing name or an escaping folder name throws outside the
                                    // per-SDK try, which fails the coroutineScope, cancels the
                                    // other SDK jobs and reaches the outer catch.
                                    val sdkName = sdkElement.asJsonObject.get("SdkName")?.asString
                                        ?: throw IllegalArgumentException("Invalid SDK name in JSON")
                                    val sdkFolderPath = resolveInside(rootPath.toString(), sdkName).toFile()
                                    if (!sdkFolderPath.exists()) {
                                        sdkFolderPath.mkdirs()
                                    }
                                    try {
                                        getSwaggerJsonByName(sdkFolderPath.toString(), sdkName)
                                        // Only successful SDKs advance the counter, so with
                                        // failures the fraction ends below 1.0.
                                        val completed = completedCount.incrementAndGet()
                                        indicator.fraction = completed.toDouble() / totalSdks
                                        indicator.text2 = "Completed $completed/$totalSdks SDKs (Current: $sdkName)"
                                    } catch (error: Exception) {
                                        projectService.log("Failed to process SDK: $sdkName - ${error.message}")
                                        projectService.handleApiError(error)
                                    }
                                }
                            }
                            sdkJobs.awaitAll()
                        }

                        // The success message is shown even when some SDKs failed, since those
                        // failures were caught per job; failed file names, if any, follow in a
                        // second notification.
                        projectService.showNotification("Sdk loaded successfully")
                        if (errorMethods.isNotEmpty()) {
                            projectService.showErrorNotification("Errors occurred while processing:\n${errorMethods.joinToString("\n")}")
                        }

                        // main refresh
                        refreshVirtualFileSystem(rootPath.toPath())
                    }
                } catch (error: Exception) {
                    projectService.showErrorNotification("Failed to load SDKs: ${error.message}")
                }
            }
        })
    }

    /**
     * Wraps getSdkMethodList with indicator setup; failures are reported and rethrown so the
     * calling task can show its error notification.
     */
    suspend fun getCurrentSdkSampleAndClient(parentPath: String, name: String, indicator: ProgressIndicator? = null) {
        try {
            indicator?.text = "Loading SDK methods for $name"
            indicator?.isIndeterminate = false

            getSdkMethodList(parentPath, name, indicator)
        } catch (error: Exception) {
            projectService.handleApiError(error)
            throw error
        }
    }

    /**
     * Uses the first selected editor file; its parent folder becomes both the output folder and
     * the SDK client name, so "/ws/sdk/PaymentSdkClient/x.groovy" downloads methods for
     * "PaymentSdkClient" into that folder.
     */
    suspend fun loadCurrentSdkSampleAndClient() {
        val project = projectService.project
        // The selected files are read inside a read action; with no file open the call throws
        // instead of starting any task.
        val currentFile = ApplicationManager.getApplication().runReadAction(Computable {
            FileEditorManager.getInstance(project).selectedFiles.firstOrNull()
        }) ?: throw IllegalArgumentException("No active file found in the editor")

        // Get folder path and name
        val parentPath = Paths.get(currentFile.path).parent.toString()
        // The check is case-insensitive, so folders named "mysdk" or "SDKClient" also pass.
        val folderName = Paths.get(parentPath).fileName.toString()

        // Check if the folder name contains 'Sdk'
        if (folderName.contains("Sdk", ignoreCase = true)) {
            // Use getSdkMethodList to load sdk sample code by client
            ProgressManager.getInstance()
                .run(object : Task.Backgroundable(projectService.project, "Loading $folderName Sample and Client...") {
                    // Like initSdkFile, this queues the background task and returns without
                    // waiting for it.
                    override fun run(indicator: ProgressIndicator) {
                        indicator.isIndeterminate = false
                        indicator.fraction = 0.0

                        try {
                            runBlocking {
                                getCurrentSdkSampleAndClient(parentPath, folderName, indicator)

                                // Show completion notification
                                projectService.showNotification("Load Current Sdk Sample Code by Client Successfully")

                                // refresh
                                refreshVirtualFileSystem(Paths.get(parentPath))
                            }
                        } catch (error: Exception) {
                            projectService.showErrorNotification("Failed to load SDK sample and client: ${error.message}")
                        }
                    }
                })
        } else {
            projectService.showErrorNotification("The current folder does not contain 'Sdk'. Please select a valid folder.")
        }
    }

    /**
     * Loads all SDKs for the service's own project, passing false for isAll.
     */
    suspend fun loadSdkClient() {
        initSdkFile(projectService.project, false)
    }
}
