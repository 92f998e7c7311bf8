package com.garrorio.intellij.plugins.icomposer.services

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.garrorio.intellij.plugins.icomposer.common.Environment
import com.garrorio.intellij.plugins.icomposer.models.ApiDetail
import com.garrorio.intellij.plugins.icomposer.models.ApiElementVO
import com.garrorio.intellij.plugins.icomposer.models.FlexibleApiDetail
import com.garrorio.intellij.plugins.icomposer.models.GroupConfigurationItem
import com.garrorio.intellij.plugins.icomposer.models.GarroRioApiListResponse
import com.garrorio.intellij.plugins.icomposer.models.ModuleInfo
import com.garrorio.intellij.plugins.icomposer.models.ReloadConflictItem
import com.garrorio.intellij.plugins.icomposer.utils.FileUtils
import com.garrorio.intellij.plugins.icomposer.utils.FlexibleApiDetailDeserializer
import com.garrorio.intellij.plugins.icomposer.utils.HashUtils
import com.garrorio.intellij.plugins.icomposer.utils.MetadataPathUtils
import com.garrorio.intellij.plugins.icomposer.utils.UrlUtils

import java.io.File
import java.nio.file.Paths

/**
 * Pulls function code from the server into recordUsage/groupCode/function/name folders. It uses
 * stored base hashes to decide whether to write, skip, keep the local file or report a conflict.
 */
class FunctionService(private val projectService: IComposerProjectService) {
    private val gson = Gson()
    /**
     * A separate Gson with a custom adapter is used for FlexibleApiDetail. The plain gson field is
     * used for ApiDetail and list responses.
     */
    private val flexibleGson = GsonBuilder().registerTypeAdapter(FlexibleApiDetail::class.java, FlexibleApiDetailDeserializer()).create()

    private fun getFunctionFindByNamePath(environment: Environment): String {
        return if (environment == Environment.MC) {
            "/platform/rule/v1/flow/function/find/name"
        } else {
            "/api/platform/rule/v1/flow/function/find/name"
        }
    }

    private fun getFunctionFindByNamePath(targetUrl: String): String = UrlUtils.getFunctionFindByNamePath(targetUrl)

    /**
     * 仅当能明确按名称解析到 function 时才 skip；查询失败或结果为空时不 skip。
     */
    suspend fun shouldSkipRuntimeSaveAfterPortalCreateByName(name: String, portalId: Long): Boolean {
        val config = projectService.getConfig()
        if (config.testUrl.isBlank()) return false
        // portalId is only checked to be positive. It plays no part in the lookup itself.
        if (name.isBlank() || portalId <= 0) return false
        val client = projectService.apiClient.createHttpClient(config.testUrl, null, null)
        val params = mapOf("name" to name)
        val parsed = try {
            val raw = client.get(getFunctionFindByNamePath(config.testUrl), params)
            flexibleGson.fromJson(raw, FlexibleApiDetail::class.java)
        } catch (_: Exception) {
            null
        }
        // A failed request, a parse error or an empty body all give false. Skipping happens only
        // when the result carries an id or a non-blank name.
        if (parsed == null) return false
        return parsed.id != null || parsed.name.isNotBlank()
    }

    /**
     * Get function details by name with flexible parsing
     * @param name Function name (required)
     * @param url The base URL (optional, uses environment if not provided)
     * @param token Authorization token (optional)
     * @param environmentOverride Override the environment for request (optional, for MC vs TEST)
     * @return FlexibleApiDetail object or null if not found
     */
    suspend fun getFunctionByNameFlexible(name: String, url: String? = null, token: String? = null, environmentOverride: Environment = Environment.TEST): FlexibleApiDetail? {
        return try {
            val config = projectService.getConfig()
            // targetUrl only chooses the request path. The client itself is built from the raw url
            // and the environment override.
            val targetUrl = url ?: when (environmentOverride) {
                Environment.MC -> config.mcUrl
                Environment.TEST -> config.testUrl
            }
            val client = projectService.apiClient.createHttpClient(clientURL = url, clientToken = token, environmentOverride = environmentOverride)
            val params = mapOf("name" to name)
            val response = client.get(getFunctionFindByNamePath(targetUrl), params)
            flexibleGson.fromJson(response, FlexibleApiDetail::class.java)
        } catch (e: Exception) {
            projectService.showErrorNotification("Failed to get Function by name", e)
            throw e
        }
    }

    /**
     * Get function details by name
     * @param name Function name (required)
     * @param url The base URL (optional)
     * @param token Authorization token (optional)
     * @return ApiDetail object or null if not found
     */
    suspend fun getFunctionByName(name: String, url: String? = null, token: String? = null): ApiDetail? {
        return try {
            val environment = Environment.TEST
            val client = projectService.apiClient.createHttpClient(
                clientURL = url,
                clientToken = token,
                environmentOverride = environment
            )
            val params = mapOf("name" to name)
            // This path is always the TEST path chosen by environment, unlike the flexible lookup,
            // which derives its path from the URL.
            val response = client.get(getFunctionFindByNamePath(environment), params)
            gson.fromJson(response, ApiDetail::class.java)
        } catch (e: Exception) {
            projectService.showErrorNotification("Failed to get API by name", e)
            throw e
        }
    }

    suspend fun getFunctionCodeByRecordUsage(recordUsage: Int): GarroRioApiListResponse =
        getFunctionCodeByRecordUsage(recordUsage, null, null)

    /**
     * Get function code by record usage
     * @param recordUsage Record usage value (required)
     * @param url The base URL (optional, uses config if not provided)
     * @param token Authorization token (optional)
     * @return GarroRioApiListResponse with complete API response structure
     */
    suspend fun getFunctionCodeByRecordUsage(recordUsage: Int, url: String?, token: String?): GarroRioApiListResponse {
        try {
            val config = projectService.getConfig()
            val targetUrl = url ?: config.testUrl

            val client = projectService.apiClient.createHttpClient(
                clientURL = url,
                clientToken = token,
                environmentOverride = Environment.TEST
            )

            // Only the first page of at most 1000 functions is requested. Any further pages are
            // not fetched.
            val response = client.post(UrlUtils.getFunctionListPagePath(targetUrl) + "?pageIndex=1&pageSize=1000", mapOf("recordUsage" to recordUsage))
            val apiResponse = gson.fromJson(response, GarroRioApiListResponse::class.java)

            // Ensure elementsInCurrentPage is not null
            apiResponse.elementsInCurrentPage = apiResponse.elementsInCurrentPage ?: emptyList()

            return apiResponse
        } catch (e: Exception) {
            projectService.handleApiError(e)
            throw e
        }
    }

    /**
     * Process function data for API operations
     * @param recordUsage Record usage
     * @param recordUsageFolderPath Current record usage folder path
     * @param groups List of groups from response
     * @param errorFunctionFiles List to track error files
     */
    suspend fun processFunctionData(recordUsage: Int, recordUsageFolderPath: String, groups: List<GroupConfigurationItem>, errorFunctionFiles: MutableList<String>, deferConflicts: Boolean = false, conflicts: MutableList<ReloadConflictItem>? = null, selectedModuleIds: List<ModuleInfo> = emptyList(), excludeFromCommitForNewEntries: Boolean = false): Boolean {
        return try {
            val dataList = getFunctionCodeByRecordUsage(recordUsage)

            // True means at least one element was handed on, even if some of them failed.
            // Per-element failures show up only in errorFunctionFiles.
            if (dataList != null && dataList.elementsInCurrentPage.isNotEmpty()) {
                dataList.elementsInCurrentPage.forEach { element ->
                    processFunctionElement(element, recordUsageFolderPath, groups, selectedModuleIds, errorFunctionFiles, deferConflicts, conflicts, excludeFromCommitForNewEntries)
                }
                true
            } else {
                false
            }
        } catch (e: Exception) {
            // getFunctionCodeByRecordUsage has already reported the failure, so it is not shown
            // again. The level's folder goes into errorFunctionFiles so the reload does not report
            // success.
            projectService.handleApiError(e, noShowMessage = true)
            errorFunctionFiles.add(File(recordUsageFolderPath).name)
            false
        }
    }

    /**
     * Process a single function element from the API response
     * @param element The API element containing function data
     * @param recordUsageFolderPath Current record usage folder path
     * @param groups List of groups from response
     * @param selectedModuleIds Selected module IDs used as function scope
     * @param errorFunctionFiles List to track error files
     */
    suspend fun processFunctionElement(element: ApiElementVO, recordUsageFolderPath: String, groups: List<GroupConfigurationItem>, selectedModuleIds: List<ModuleInfo>, errorFunctionFiles: MutableList<String>, deferConflicts: Boolean = false, conflicts: MutableList<ReloadConflictItem>? = null, excludeFromCommitForNewEntries: Boolean = false) {
        try {
            val functionName = element.name
            val groupId = element.groupId
            val moduleId = element.moduleId
            // A null content is written as an empty file rather than skipping the element.
            val functionContent = element.content ?: ""

            if (element.content == null) {
                projectService.log("Warning: Function $functionName returned null content; writing empty file.")
            }

            // Handle scoping:
            // - If there are selected modules, filter by moduleId.
            // - If there are NO selected modules, process all functions regardless of moduleId.
            if (selectedModuleIds.isNotEmpty()) {
                // An empty module selection means no filtering at all, not "no modules selected".
                val isModuleSelected = selectedModuleIds.any { it.moduleId == moduleId }
                if (!isModuleSelected) {
                    return
                }
            }

            // An element whose group is not in the list is dropped without being added to
            // errorFunctionFiles.
            val matchingGroup = groups.find { it.groupId == groupId }
            if (matchingGroup == null) {
                println("No matching group found for GroupId: $groupId")
                return
            }

            val groupCode = matchingGroup.code

            // Create function folder path in structure: recordUsage/groupCode/function/functionName
            val groupFolderPath = Paths.get(recordUsageFolderPath, groupCode).toString()
            val functionFolderPath = Paths.get(groupFolderPath, "function").toString()
            // Whitespace is removed only from the folder name. The file name keeps the original
            // name, so "calc premium" is written to calcpremium/calc premium.groovy.
            val sanitizedFunctionName = functionName.replace(Regex("\\s+"), "") // Remove all whitespace
            val functionSubFolderPath = Paths.get(functionFolderPath, sanitizedFunctionName).toString()
            val functionFileName = "$functionName.groovy"
            val functionFilePath = Paths.get(functionSubFolderPath, functionFileName).toString()

            // Names come from the server, so every derived path is normalized and checked against
            // the record usage folder before anything is read or written. The exception is caught
            // below and the function name goes into errorFunctionFiles.
            val baseFolder = Paths.get(recordUsageFolderPath).toAbsolutePath().normalize()
            if (listOf(groupFolderPath, functionFolderPath, functionSubFolderPath, functionFilePath).any { !isInsideFolder(baseFolder, it) }) {
                throw IllegalArgumentException("Function path resolves outside of $recordUsageFolderPath: $functionFilePath")
            }

            // Enhanced conflict detection for function files
            try {
                val functionFile = File(functionFilePath)
                val projectRoot = Paths.get(projectService.project.basePath ?: "")
                // Hash snapshot keys are project-relative paths with forward slashes, whatever the
                // platform separator is.
                val currentRelativePath = projectRoot.relativize(Paths.get(functionFilePath)).toString().replace(File.separatorChar, '/')
                val snapshot = projectService.hashService.loadFullHashSnapshotForRelativePath(currentRelativePath)
                val entry = snapshot[currentRelativePath]
                val serverCurrentHash = element.md5Value
                // When the local file already matches the server hash, only the baseline is
                // refreshed. Nothing is written and no metadata is saved for this element.
                if (projectService.hashService.refreshBaselineIfLocalMatchesRemote(functionFile, functionContent, serverCurrentHash, "function", excludeFromCommitForNewEntries, element.recordUsage)) {
                    projectService.log("same_content_refresh_baseline: $currentRelativePath")
                    return
                } else {
                    // A missing file is created. An existing file with no hash entry is
                    // overwritten, because there is no base to compare against. Only files with an
                    // entry get the three-way comparison.
                    val action = if (!functionFile.exists()) "create" else if (entry == null) "overwrite" else {
                        // Three-way comparison: localBase, localCurrent, serverBase, serverCurrent
                        val localBaseHash = entry.localBaseHash
                        val localCurrentHash = entry.localCurrentHash
                        // When no server base hash was recorded, the local base stands in.
                        // serverChanged then means the server differs from what was last written
                        // locally.
                        val serverBaseHash = entry.serverBaseHash ?: localBaseHash

                        val localChanged = !HashUtils.compareHashes(localCurrentHash, localBaseHash)
                        val serverChanged = !HashUtils.compareHashes(serverCurrentHash, serverBaseHash)

                        // The four cases cover every combination of the two flags, so the else
                        // branch is never reached.
                        when {
                            !localChanged && !serverChanged -> "skip"
                            !localChanged && serverChanged -> "update"
                            localChanged && !serverChanged -> "keep_local"
                            localChanged && serverChanged -> "conflict"
                            else -> "overwrite"
                        }
                    }

                    when (action) {
                        "conflict" -> {
                            projectService.log("conflict_by_three_way_hash: $currentRelativePath")
                            // Only deferred conflicts are collected and left unwritten. Without
                            // deferral, the conflict is logged and the local edits are overwritten
                            // by the server content.
                            if (deferConflicts) {
                                conflicts?.add(
                                    ReloadConflictItem(
                                        relativePath = currentRelativePath,
                                        absolutePath = functionFilePath,
                                        type = "function",
                                        name = functionName,
                                        groupCode = groupCode,
                                        recordUsage = element.recordUsage,
                                        remoteContent = functionContent,
                                        serverBaseHash = entry?.serverBaseHash,
                                        localBaseHash = entry?.localBaseHash,
                                        localCurrentHash = entry?.localCurrentHash,
                                        remoteMd5 = serverCurrentHash
                                    )
                                )
                                return
                            } else {
                                projectService.log("Warning: Both local and remote changed, overwriting: $currentRelativePath")
                            }
                        }
                        "skip" -> {
                            projectService.log("skip_by_three_way_hash: $currentRelativePath")
                            return
                        }
                        "keep_local" -> {
                            projectService.log("keep_local_by_three_way_hash: $currentRelativePath")
                            return
                        }
                        "update", "create", "overwrite" -> {
                            projectService.log("update_from_remote [$action]: $currentRelativePath")
                        }
                    }
                }
            } catch (e: Exception) {
                // A failure while detecting a conflict is logged. Execution falls through to the
                // write below only when there is no local file to lose; otherwise the outer catch
                // records the function in errorFunctionFiles and the local file is kept.
                projectService.log("Warning: Failed to detect conflict for $functionFilePath: ${e.message}")
                if (File(functionFilePath).exists()) throw e
            }

            FileUtils.createDirectoryIfNotExists(groupFolderPath)
            FileUtils.createDirectoryIfNotExists(functionFolderPath)
            FileUtils.createDirectoryIfNotExists(functionSubFolderPath)
            FileUtils.writeToFile(functionFilePath, functionContent)



            try {
                val functionFile = File(functionFilePath)
                val serverMd5 = element.md5Value
                // The local MD5 is taken from the content just written, so the local base and
                // current hashes start equal. If this fails, only a warning is logged and the
                // written file stays.
                val localMd5 = HashUtils.calculateMD5(functionContent)
                projectService.hashService.updateBaseHashes(functionFile, serverMd5, localMd5, "function", excludeFromCommitForNewEntries, element.recordUsage)
                projectService.log("Updated base MD5s for Function file: $functionFilePath")
            } catch (e: Exception) {
                projectService.log("Warning: Failed to update base MD5s for Function file: $functionFilePath - ${e.message}")
            }

            // Metadata is written only after the groovy file. A failure here is logged and does
            // not count as an element error.
            saveFunctionMetadata(element)
        } catch (e: Exception) {
            // Errors are reported by the server-side element name, not by the sanitized folder
            // name.
            errorFunctionFiles.add(element.name)
            projectService.log("Error processing Function element: ${e.message}")
        }
    }

    private fun isInsideFolder(baseFolder: java.nio.file.Path, path: String): Boolean {
        val resolved = Paths.get(path).toAbsolutePath().normalize()
        // The base folder itself counts as outside. A group code or name that normalizes to the
        // base folder is rejected along with anything that escapes it.
        return resolved != baseFolder && resolved.startsWith(baseFolder)
    }

    /**
     * Save Function metadata to a JSON file for future incremental update detection
     * @param element The API element containing function data
     */
    private fun saveFunctionMetadata(element: ApiElementVO) {
        try {
            val metadata = mapOf(
                "function" to element,
                "local" to mapOf(
                    "savedAt" to java.time.Instant.now().toString(),
                    "pluginVersion" to "1.0.0",
                    "savedBy" to "IComposer Plugin"
                )
            )

            // This local pretty-printing Gson shadows the gson field, so the metadata file is
            // indented.
            val gson = GsonBuilder().setPrettyPrinting().create()
            val jsonContent = gson.toJson(metadata)
            // The metadata file is keyed by the unsanitized element name.
            val metadataPath = MetadataPathUtils.getMetadataFile(projectService.project, "function", element.name)

            FileUtils.writeToFile(metadataPath.toString(), jsonContent)

            projectService.log("Function metadata saved to: ${metadataPath.toAbsolutePath()}")
        } catch (e: Exception) {
            projectService.log("Failed to save Function metadata: ${e.message}")
        }
    }
}
