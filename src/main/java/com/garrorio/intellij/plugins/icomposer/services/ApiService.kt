/*
 * Fetches rule-flow APIs, samples, groups and code tables over HTTP clients built by
 * projectService.apiClient, parses the JSON with Gson, and mirrors the results into the project on
 * disk. processApiData pages through every API of one record usage and passes each element to
 * processApiElement. That method runs a three-way hash check through projectService.hashService,
 * then writes the groovy file, refreshes the base hashes and saves metadata. The save methods post
 * a request body to the TEST or MC save path, and the createLocalFileFor* methods then lay out
 * src/dev/<level>/<group>/... folders for the returned item. Most fetch and save methods report
 * failures through projectService and rethrow them, while per-element failures are collected in
 * errorApiFiles.
 */
package com.garrorio.intellij.plugins.icomposer.services

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.garrorio.intellij.plugins.icomposer.common.Environment
import com.garrorio.intellij.plugins.icomposer.models.ApiDetail
import com.garrorio.intellij.plugins.icomposer.models.ApiElementVO
import com.garrorio.intellij.plugins.icomposer.models.CodeTableFieldMapResponse
import com.garrorio.intellij.plugins.icomposer.models.CodeTableItem
import com.garrorio.intellij.plugins.icomposer.models.FlexibleApiDetail
import com.garrorio.intellij.plugins.icomposer.models.GroupConfigurationItem
import com.garrorio.intellij.plugins.icomposer.models.GroupModuleCodeTableResult
import com.garrorio.intellij.plugins.icomposer.models.IcomposerTestResponse
import com.garrorio.intellij.plugins.icomposer.models.GarroRioApiListResponse
import com.garrorio.intellij.plugins.icomposer.models.ModuleInfo
import com.garrorio.intellij.plugins.icomposer.models.ReloadConflictItem
import com.garrorio.intellij.plugins.icomposer.settings.CodeSource
import com.garrorio.intellij.plugins.icomposer.utils.FileUtils
import com.garrorio.intellij.plugins.icomposer.utils.FlexibleApiDetailDeserializer
import com.garrorio.intellij.plugins.icomposer.utils.HashUtils
import com.garrorio.intellij.plugins.icomposer.utils.MetadataPathUtils
import com.garrorio.intellij.plugins.icomposer.utils.UrlUtils
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import java.io.File
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Instant

/**
 * 获取查找API路径
 */
private fun apiFindByNamePath(environment: Environment): String {
    // Picks the find-by-name path from an Environment: MC gets the bare "/platform/..." form, and
    // every other value gets it under an "/api" prefix.
    // shouldSkipRuntimeSaveAfterPortalCreateByName calls it with TEST.
    return if (environment == Environment.MC) {
        "/platform/rule/v1/flow/restful/find/name"
    } else {
        "/api/platform/rule/v1/flow/restful/find/name"
    }
}

/**
 * Derives the find-by-name path from the target URL through UrlUtils instead of from an
 * Environment; getAPIByName and getAPIByNameFlexible use this form.
 */
private fun apiFindByNamePathByUrl(targetUrl: String): String {
    return UrlUtils.getRestfulFindByNamePath(targetUrl)
}

/**
 * 获取保存API路径
 */
private fun apiRestfulSavePath(environment: Environment): String {
    // Same MC-versus-"/api" rule as the find path; saveNewApiInternal posts to the path this
    // returns for its environment.
    return if (environment == Environment.MC) {
        "/platform/rule/v1/flow/restful/save"
    } else {
        "/api/platform/rule/v1/flow/restful/save"
    }
}

/**
 * URL-based counterpart of the restful save path, resolved by UrlUtils from the target URL.
 */
private fun apiRestfulSavePathByUrl(targetUrl: String): String {
    return UrlUtils.getRestfulSavePath(targetUrl)
}

/**
 * 获取保存API路径
 */
private fun apiFunctionSavePath(environment: Environment): String {
    // Function save path with the same MC-versus-"/api" prefix rule;
    // saveNewServiceFunctionInternal posts to it.
    return if (environment == Environment.MC) {
        "/platform/rule/v1/flow/function/save"
    } else {
        "/api/platform/rule/v1/flow/function/save"
    }
}

/**
 * URL-based counterpart of the function save path, resolved by UrlUtils.
 */
private fun apiFunctionSavePathByUrl(targetUrl: String): String {
    return UrlUtils.getFunctionSavePath(targetUrl)
}

/**
 * API service for handling HTTP requests to GarroRio platform
 */
class ApiService(private val projectService: IComposerProjectService) {
    /**
     * Plain Gson used for ApiDetail, list and sample responses, and for turning elements into JSON
     * trees.
     */
    private val gson = Gson()
    /**
     * Differs from gson only by the registered FlexibleApiDetail deserializer; only the *Flexible
     * getters and the runtime-duplicate check parse through it.
     */
    private val flexibleGson = GsonBuilder()
        .registerTypeAdapter(FlexibleApiDetail::class.java, FlexibleApiDetailDeserializer())
        .create()
    
    /**
     * Get API by ID using the flexible deserializer
     */
    suspend fun getAPIByIdFlexible(apiId: String): FlexibleApiDetail? {
        // Always reads from the TEST side: the load path comes from config.testUrl, and the id
        // goes in as the restfulId query parameter.
        try {
            val config = projectService.getConfig()
            val targetUrl = config.testUrl

            // The client gets no URL or token of its own, only the TEST environment, so what it
            // connects to is decided inside apiClient.
            val client = projectService.apiClient.createHttpClient(null, null, Environment.TEST)
            val response = client.get(UrlUtils.getRestfulLoadPath(targetUrl), mapOf("restfulId" to apiId))

            // Gson returns null for an empty response string, which is why the result type is
            // nullable.
            return flexibleGson.fromJson(response, FlexibleApiDetail::class.java)
        } catch (e: Exception) {
            // The failure is shown to the user and then rethrown, so callers must still handle it.
            projectService.showErrorNotification("Failed to get API by ID", e)
            throw e
        }
    }
    
    /**
     * Get API by name using the flexible deserializer
     */
    suspend fun getAPIByNameFlexible(name: String, url: String? = null, token: String? = null, environmentOverride: Environment = Environment.TEST): FlexibleApiDetail? {
        try {
            val config = projectService.getConfig()
            // An explicit url wins; otherwise environmentOverride selects mcUrl or testUrl. The
            // when has no else branch, so a new Environment value needs a case here before this
            // compiles.
            val targetUrl = url ?: when (environmentOverride) {
                Environment.MC -> config.mcUrl
                Environment.TEST -> config.testUrl
            }

            // The client receives the raw url and token, either of which may be null, while the
            // request path is computed from the resolved targetUrl.
            val client = projectService.apiClient.createHttpClient(url, token, environmentOverride)
            val response = client.get(apiFindByNamePathByUrl(targetUrl), mapOf("name" to name))

            return flexibleGson.fromJson(response, FlexibleApiDetail::class.java)
        } catch (e: Exception) {
            projectService.showErrorNotification("Failed to get API by name", e)
            throw e
        }
    }
    
    /**
     * Get API by ID
     */
    suspend fun getAPIById(apiId: String): ApiDetail? {
        // Same request as getAPIByIdFlexible, but parsed with plain Gson into ApiDetail.
        try {
            val config = projectService.getConfig()
            val targetUrl = config.testUrl

            val client = projectService.apiClient.createHttpClient(null, null, Environment.TEST)
            val response = client.get(UrlUtils.getRestfulLoadPath(targetUrl), mapOf("restfulId" to apiId))

            return gson.fromJson(response, ApiDetail::class.java)
        } catch (e: Exception) {
            projectService.showErrorNotification("Failed to get API by ID", e)
            throw e
        }
    }
    
    /**
     * Get API by name
     */
    suspend fun getAPIByName(name: String, url: String? = null, token: String? = null, environmentOverride: Environment = Environment.TEST): ApiDetail? {
        // Same URL resolution and request as getAPIByNameFlexible; only the parse target differs.
        try {
            val config = projectService.getConfig()
            val targetUrl = url ?: when (environmentOverride) {
                Environment.MC -> config.mcUrl
                Environment.TEST -> config.testUrl
            }

            val client = projectService.apiClient.createHttpClient(url, token, environmentOverride)
            val response = client.get(apiFindByNamePathByUrl(targetUrl), mapOf("name" to name))

            return gson.fromJson(response, ApiDetail::class.java)
        } catch (e: Exception) {
            projectService.showErrorNotification("Failed to get API by name", e)
            throw e
        }
    }
    
    /**
     * Get API code by group ID (first page of up to 1000 entries)
     */
    suspend fun getApiCodeByGroup(groupId: String): GarroRioApiListResponse? {
        // Requests a single page of up to 1000 entries for the group; later entries are never
        // requested.
        try {
            val config = projectService.getConfig()
            val targetUrl = config.testUrl

            val client = projectService.apiClient.createHttpClient(null, null, Environment.TEST)
            // Paging goes in the query string and the filter in the JSON body, e.g.
            // "...?pageIndex=1&pageSize=1000" with {"groupId": groupId}.
            val response = client.post(UrlUtils.getRestfulListPagePath(targetUrl) + "?pageIndex=1&pageSize=1000", mapOf("groupId" to groupId))
                
            val apiResponse = gson.fromJson(response, GarroRioApiListResponse::class.java)
            // Gson can leave a Kotlin non-null list field null when the key is absent, so it is
            // replaced with an empty list before callers call isNotEmpty on it.
            apiResponse.elementsInCurrentPage = apiResponse.elementsInCurrentPage ?: emptyList()
            
            return apiResponse
        } catch (e: Exception) {
            projectService.showErrorNotification("Failed to get API code by group", e)
            throw e
        }
    }
    
    /**
     * Get API code by record usage with pagination
     */
    suspend fun getApiCodeByRecordUsage(recordUsage: Int, url: String?, token: String?, pageIndex: Int, pageSize: Int): GarroRioApiListResponse? {
        // processApiData calls this once per page. Errors go through handleApiError rather than a
        // titled notification, and processApiData relies on that report having already happened.
        try {
            val config = projectService.getConfig()
            // A given url sets both the path base and the client. When url is null, the path is
            // built from config.testUrl and the client gets no URL.
            val targetUrl = url ?: config.testUrl

            val client = projectService.apiClient.createHttpClient(url, token, Environment.TEST)
            // For pageIndex 2 and pageSize 1000 this posts to "...?pageIndex=2&pageSize=1000" with
            // body {"recordUsage": recordUsage}.
            val response = client.post(UrlUtils.getRestfulListPagePath(targetUrl) + "?pageIndex=$pageIndex&pageSize=$pageSize", mapOf("recordUsage" to recordUsage))
                
            val apiResponse = gson.fromJson(response, GarroRioApiListResponse::class.java)
            apiResponse.elementsInCurrentPage = apiResponse.elementsInCurrentPage ?: emptyList()
            
            return apiResponse
        } catch (e: Exception) {
            projectService.handleApiError(e)
            throw e
        }
    }
    
    /**
     * Get API default samples
     */
    suspend fun getAPIDefaultSample(apiId: String): GarroRioApiListResponse? {
        try {
            val config = projectService.getConfig()
            // A blank testUrl becomes null, and that null is passed both to the client and to
            // UrlUtils.getApiSamplesPath.
            val url = if (config.testUrl.isNotEmpty()) config.testUrl else null
            val client = projectService.apiClient.createHttpClient(url, null, Environment.TEST)
            
            val apiSamplesPath = UrlUtils.getApiSamplesPath(url)
            // Asks for samples flagged IsDefault=Y, up to 1000 on one page, with OwnerOnly=N. The
            // body keys here are capitalised, unlike the groupId and recordUsage bodies of the
            // list calls.
            val response = client.post(apiSamplesPath, mapOf(
                "GroupId" to apiId,
                "IsDefault" to "Y",
                "PageIndex" to 1,
                "PageSize" to 1000,
                "OwnerOnly" to "N"
            ))
                
            val apiResponse = gson.fromJson(response, GarroRioApiListResponse::class.java)
            apiResponse.elementsInCurrentPage = apiResponse.elementsInCurrentPage ?: emptyList()
            
            return apiResponse
        } catch (e: Exception) {
            projectService.showErrorNotification("Failed to get API default sample", e)
            throw e
        }
    }
    
    /**
     * Get API samples
     */
    suspend fun getAPISample(apiId: String): GarroRioApiListResponse? {
        try {
            val config = projectService.getConfig()
            val url = if (config.testUrl.isNotEmpty()) config.testUrl else null
            val client = projectService.apiClient.createHttpClient(url, null, Environment.TEST)
            
            val apiSamplesPath = UrlUtils.getApiSamplesPath(url)
            // Same samples endpoint without the IsDefault filter and with a page size of 3, so at
            // most three samples come back.
            val response = client.post(apiSamplesPath, mapOf(
                "GroupId" to apiId,
                "PageIndex" to 1,
                "PageSize" to 3,
                "OwnerOnly" to "N"
            ))
                
            val apiResponse = gson.fromJson(response, GarroRioApiListResponse::class.java)
            apiResponse.elementsInCurrentPage = apiResponse.elementsInCurrentPage ?: emptyList()
            
            return apiResponse
        } catch (e: Exception) {
            // Reported through handleApiError rather than a titled notification, then rethrown.
            projectService.handleApiError(e)
            throw e
        }
    }
    
    /**
     * Process API data for a specific record usage
     */
    suspend fun processApiData(
        recordUsage: Int,
        recordUsageFolderPath: String,
        groups: List<GroupConfigurationItem>,
        errorApiFiles: MutableList<String>,
        deferConflicts: Boolean = false,
        conflicts: MutableList<ReloadConflictItem>? = null,
        selectedModuleIds: List<ModuleInfo>,
        excludeFromCommitForNewEntries: Boolean = false
    ): Boolean {
        // Every page is gathered before any file is touched, so a failure while paging writes
        // nothing for this record usage.
        val allElements = mutableListOf<ApiElementVO>()
        
        try {
            // Get API list with pagination support
            val config = projectService.getConfig()
            val url = if (config.testUrl.isNotEmpty()) config.testUrl else null
            
            var pageIndex = 1
            val pageSize = 1000
            var hasMorePages = true
            var totalCount = 0
            
            // Paging ends on a null or empty page, on a short page, when the fetched count reaches
            // totalCount, or after 100 pages.
            while (hasMorePages) {
                val response = getApiCodeByRecordUsage(recordUsage, url, null, pageIndex, pageSize)
                
                if (response != null && response.elementsInCurrentPage.isNotEmpty()) {
                    if (pageIndex == 1) {
                        // totalCount is read only from the first page and then serves as the
                        // stopping bound for later pages.
                        totalCount = response.totalElements
                        projectService.log("Found $totalCount total APIs for recordUsage: $recordUsage")
                    }
                    
                    allElements.addAll(response.elementsInCurrentPage)
                    projectService.log("Loaded page $pageIndex: ${response.elementsInCurrentPage.size} APIs (Total so far: ${allElements.size}/$totalCount)")
                    
                    // Check if there are more pages
                    hasMorePages = response.elementsInCurrentPage.size == pageSize && allElements.size < totalCount
                    // hasMorePages needs a full page and a running total below totalCount. With
                    // totalCount 2500, page 1 gives 1000 (1000 < 2500, go on) and page 2 gives
                    // 1000 (2000 < 2500, go on). Page 3 gives 500, which is short, so the loop
                    // ends at 2500.
                    pageIndex++
                    
                    // Safety limit on the number of pages
                    if (pageIndex > 100) {
                        // pageIndex has already moved past the page just loaded, so the loop
                        // breaks after page 100, capping a record usage at 100 pages of 1000. The
                        // elements gathered so far are still processed.
                        projectService.log("Warning: Reached maximum page limit (100) for recordUsage: $recordUsage")
                        break
                    }
                } else {
                    // A null response or an empty page ends paging; if that happens on page 1,
                    // allElements stays empty and the method returns false.
                    hasMorePages = false
                }
            }

        } catch (e: Exception) {
            // getApiCodeByRecordUsage has already reported the failure, so it is not shown again.
            // The level's folder goes into errorApiFiles so the reload does not report success.
            projectService.handleApiError(e, noShowMessage = true)
            // Only the last segment of the record usage folder path is recorded, not the names of
            // individual APIs.
            errorApiFiles.add(File(recordUsageFolderPath).name)
            return false
        }

        // An empty fetch counts as a false result, but nothing is added to errorApiFiles for it.
        if (allElements.isEmpty()) {
            return false
        }

        // Process each API element one by one
        try {
            // processApiElement catches its own exceptions and adds the element name to
            // errorApiFiles, so one bad element does not stop the rest. The true returned
            // afterwards therefore does not mean every element succeeded.
            allElements.forEach { element ->
                processApiElement(element, recordUsageFolderPath, groups, selectedModuleIds, errorApiFiles, deferConflicts, conflicts, excludeFromCommitForNewEntries)
            }

            projectService.log("Completed processing ${allElements.size} APIs for recordUsage: $recordUsage")
            return true
        } catch (e: Exception) {
            projectService.handleApiError(e)
            return false
        }
    }
    
    /**
     * Process a single API element
     */
    suspend fun processApiElement(
        element: ApiElementVO,
        recordUsageFolderPath: String,
        groups: List<GroupConfigurationItem>,
        selectedModuleIds: List<ModuleInfo>,
        errorApiFiles: MutableList<String>,
        deferConflicts: Boolean = false,
        conflicts: MutableList<ReloadConflictItem>? = null,
        excludeFromCommitForNewEntries: Boolean = false
    ) {
        try {
            val name = element.name
            val groupId = element.groupId
            val moduleId = element.moduleId
            val rawContent = element.content
            // Null content is written as an empty file, and the hashes below are computed from
            // that empty string.
            val content = rawContent ?: ""
            if (rawContent == null) {
                projectService.log("Warning: API $name returned null content; writing empty file.")
            }

            // Filter by selected modules
            if (selectedModuleIds.isNotEmpty()) {
                // An empty selection means no module filter. Otherwise an element from an
                // unselected module is skipped without being recorded as an error.
                val found = selectedModuleIds.any { it.moduleId == moduleId }
                if (!found) {
                    return
                }
            }
            
            // Find the group that matches the GroupId
            val item = groups.firstOrNull { it.groupId == groupId }
            
            // An element whose groupId is not in groups is only printed to standard output and
            // skipped. It is neither logged through projectService nor added to errorApiFiles.
            if (item == null) {
                println("No matching group found for GroupId: $groupId")
                return
            }
            
            val groupCode = item.code
            
            // Create group-specific folder structure: recordUsageFolder/groupCode/api/apiName/
            val groupFolderPath = Paths.get(recordUsageFolderPath, groupCode).toString()
            val apiFolderPath = Paths.get(groupFolderPath, "api").toString()
            
            // Create folder name by removing all whitespace characters from API name
            val folderName = name.replace("\\s+".toRegex(), "")
            // Whitespace is stripped from the folder name but kept in the file name. For name
            // "Order Query" and group code "G1", the file is
            // <recordUsageFolder>/G1/api/OrderQuery/Order Query.groovy.
            val apiSpecificFolderPath = Paths.get(apiFolderPath, folderName).toString()
            
            // ============================================
            // 检测本地修改冲突，避免覆盖用户的本地改动
            // ============================================
            val apiFileName = "$name.groovy"
            val apiFilePath = Paths.get(apiSpecificFolderPath, apiFileName).toString()

            val recordUsageBase = Paths.get(recordUsageFolderPath)
            // Rejects a group code or API name that would resolve outside the record usage folder,
            // such as a name with enough "../" segments to climb above it. The thrown exception
            // reaches the outer catch, and the element name goes into errorApiFiles before
            // anything is written.
            requireWithinBase(recordUsageBase, Paths.get(groupFolderPath))
            requireWithinBase(recordUsageBase, Paths.get(apiSpecificFolderPath))
            requireWithinBase(recordUsageBase, Paths.get(apiFilePath))

            try {
                val file = File(apiFilePath)
                // With no base path the root is the empty relative path, and relativizing an
                // absolute file path against it throws. The catch below then skips conflict
                // detection; the file is written only if it does not exist yet.
                val basePath = projectService.project.basePath ?: ""
                val projectRoot = Paths.get(basePath)
                // The hash snapshot key is the file path relative to the project root, with
                // forward slashes. If the folder lies at <base>/src/dev/Platform, the key is
                // "src/dev/Platform/G1/api/OrderQuery/Order Query.groovy". The same key is used in
                // logs and conflict items.
                val relativePath = projectRoot.relativize(Paths.get(apiFilePath)).toString().replace(File.separatorChar, '/')

                val hashService = projectService.hashService

                // snapshot maps relative paths to stored hash records; a missing entry means there
                // is no history for this file.
                val snapshot = hashService.loadFullHashSnapshotForRelativePath(relativePath)
                val stored = snapshot[relativePath]

                val serverMd5 = element.md5Value

                // When this returns true, the local file already matches the remote content and
                // the element is finished: no write, base-hash update or metadata save follows.
                if (hashService.refreshBaselineIfLocalMatchesRemote(
                        file, content, serverMd5, "api",
                        excludeFromCommitForNewEntries, element.recordUsage
                    )
                ) {
                    projectService.log("same_content_refresh_baseline: $relativePath")
                    return
                }

                // A missing file is always created, and an existing file without a snapshot entry
                // is overwritten without comparing any hashes.
                val action = when {
                    // 本地文件不存在，需要创建
                    !file.exists() -> "create"
                    // 没有历史记录，直接覆盖
                    stored == null -> "overwrite"
                    else -> {
                        val currentLocalHash = stored.localCurrentHash
                        val baseLocalHash = stored.localBaseHash
                        // With no recorded server base hash, the local base hash stands in as the
                        // server baseline.
                        val baseServerHash = stored.serverBaseHash ?: baseLocalHash
                        val isLocalUnchanged = HashUtils.compareHashes(currentLocalHash, baseLocalHash)
                        val isServerUnchanged = HashUtils.compareHashes(serverMd5, baseServerHash)
                        // Three-way table: if neither side changed, skip; if only the server
                        // changed, update; if only the local file changed, keep_local; if both
                        // changed, conflict.
                        when {
                            isLocalUnchanged && isServerUnchanged -> "skip"
                            isLocalUnchanged && !isServerUnchanged -> "update"
                            !isLocalUnchanged && isServerUnchanged -> "keep_local"
                            else -> "conflict"
                        }
                    }
                }

                // create, overwrite and update leave this block and fall through to the writes
                // below. skip and keep_local return here, as does conflict when it is deferred.
                when (action) {
                    "create", "overwrite", "update" -> {
                        // 可以安全写入文件
                        projectService.log("update_from_remote [$action]: $relativePath")
                        // 继续执行后续的写入逻辑
                    }
                    "skip" -> {
                        projectService.log("skip_by_three_way_hash: $relativePath")
                        return // 跳过此文件
                    }
                    "keep_local" -> {
                        projectService.log("keep_local_by_three_way_hash: $relativePath")
                        return // 保留本地，跳过此文件
                    }
                    "conflict" -> {
                        projectService.log("conflict_by_three_way_hash: $relativePath")
                        // When deferred, the conflict is queued with both base hashes, the current
                        // local hash and the remote content, and the local file is left as it is.
                        // If conflicts is null, nothing is queued, but the file is still left
                        // alone.
                        if (deferConflicts) {
                            conflicts?.add(
                                ReloadConflictItem(
                                    relativePath = relativePath,
                                    absolutePath = apiFilePath,
                                    type = "api",
                                    name = name,
                                    groupCode = groupCode,
                                    recordUsage = element.recordUsage,
                                    remoteMd5 = serverMd5,
                                    serverBaseHash = stored?.serverBaseHash,
                                    localBaseHash = stored?.localBaseHash,
                                    localCurrentHash = stored?.localCurrentHash,
                                    remoteContent = content
                                )
                            )
                            return
                        }
                        // Without deferral, the remote content wins and replaces the local edits.
                        projectService.log("Warning: Both local and remote changed, overwriting: $relativePath")
                        // overwrite 分支将执行
                    }
                }
            } catch (e: Exception) {
                projectService.log("Warning: Failed to detect conflict for $apiFilePath: ${e.message}")
                // An existing local file is not overwritten: the outer catch records the API in
                // errorApiFiles. A missing file is still written below.
                if (File(apiFilePath).exists()) throw e
            }
            
            // Create directories
            FileUtils.createDirectoryIfNotExists(groupFolderPath)
            FileUtils.createDirectoryIfNotExists(apiFolderPath)
            FileUtils.createDirectoryIfNotExists(apiSpecificFolderPath)
            
            // Write API groovy file (使用上面检测冲突时已定义的 apiFilePath)
            FileUtils.writeToFile(apiFilePath, content)

            // Update base MD5s for API file (independent of test cases)
            try {
                // Base hashes are recorded only after the file has been written, with the local
                // hash computed from the written content. If this step fails it is only logged, so
                // the file stays written without an updated baseline.
                val hashService = projectService.hashService
                val serverMd5 = element.md5Value
                val localMd5 = HashUtils.calculateMD5(content)
                
                // Update baseServerMd5 and baseLocalMd5 for API
                hashService.updateBaseHashes(File(apiFilePath), serverMd5, localMd5, "api", excludeFromCommitForNewEntries, element.recordUsage)
                projectService.log("Updated base MD5s for API file: $apiFilePath")
            } catch (e: Exception) {
                projectService.log("Warning: Failed to update base MD5s for API file: $apiFilePath - ${e.message}")
            }
            
            // Save complete metadata files for each API
            saveApiMetadata(element)
            
        } catch (e: Exception) {
            // Any failure in the steps above adds the API name to errorApiFiles and lets the
            // caller continue with the next element.
            errorApiFiles.add(element.name)
            projectService.log("Error processing API element: ${e.message}")
        }
    }
    
    /**
     * Ensure that the given path does not leave the base folder
     */
    private fun requireWithinBase(base: Path, target: Path) {
        // Both paths are made absolute and normalized so ".." segments collapse before the
        // comparison. Path.startsWith compares whole name elements, so /a/bc is not inside /a/b,
        // while /a/b/c is.
        val normalizedBase = base.toAbsolutePath().normalize()
        val normalizedTarget = target.toAbsolutePath().normalize()
        if (!normalizedTarget.startsWith(normalizedBase)) {
            // The exception is left for the caller's catch; nothing here logs it.
            throw IllegalArgumentException("Path $target is outside of $base")
        }
    }

    /**
     * Save API metadata
     */
    private fun saveApiMetadata(element: ApiElementVO) {
        // Wraps the whole element under "api" beside a "local" block stamped with the current
        // instant and pretty-prints it. It is written where MetadataPathUtils places type "api"
        // and the element name, and any failure is only logged.
        try {
            val metadata = mapOf(
                "api" to element,
                "local" to mapOf(
                    "savedAt" to Instant.now().toString(),
                    "pluginVersion" to "1.0.0",
                    "savedBy" to "IComposer Plugin"
                )
            )
            
            val prettyGson = GsonBuilder().setPrettyPrinting().create()
            val jsonContent = prettyGson.toJson(metadata)
            
            val metadataPath = MetadataPathUtils
                .getMetadataFile(projectService.project, "api", element.name)
            
            FileUtils.writeToFile(metadataPath.toString(), jsonContent)
            projectService.log("API metadata saved to: ${metadataPath.toAbsolutePath()}")
            
        } catch (e: Exception) {
            projectService.log("Failed to save API metadata: ${e.message}")
        }
    }
    
    /**
     * Process and save samples
     */
    private suspend fun processSamples(apiId: String, element: ApiElementVO, folderPath: String, errorApiFiles: MutableList<String>) {
        // Recent samples
        try {
            // Recent and default samples are fetched in separate try blocks, so a failure in one
            // does not stop the other. Each failure is recorded in errorApiFiles as the API name
            // with its own suffix.
            val sampleData = getAPISample(apiId)
            if (sampleData?.elementsInCurrentPage != null && sampleData.elementsInCurrentPage.isNotEmpty()) {
                sampleData.elementsInCurrentPage.forEach { sampleElement ->
                    val sampleJson = gson.toJsonTree(sampleElement).asJsonObject
                    val elementJson = gson.toJsonTree(element).asJsonObject
                    // Each sample is saved together with the element's JSON tree into folderPath.
                    FileUtils.saveSample(sampleJson, elementJson, folderPath)
                }
            } else {
                println("No recent samples found for API ID: $apiId")
            }
        } catch (e: Exception) {
            // The "-recentsample" suffix marks a failure of the recent-sample fetch or save.
            errorApiFiles.add(element.name + "-recentsample")
            projectService.log("Error processing recent samples: ${e.message}")
        }
        
        // Default samples
        try {
            // Default samples come from getAPIDefaultSample, and their failures are recorded with
            // the "-mysample" suffix.
            val defaultSampleData = getAPIDefaultSample(apiId)
            if (defaultSampleData?.elementsInCurrentPage != null && defaultSampleData.elementsInCurrentPage.isNotEmpty()) {
                defaultSampleData.elementsInCurrentPage.forEach { sampleElement ->
                    val sampleJson = gson.toJsonTree(sampleElement).asJsonObject
                    val elementJson = gson.toJsonTree(element).asJsonObject
                    FileUtils.saveDefaultSample(sampleJson, elementJson, folderPath)
                }
            } else {
                println("No default samples found for API ID: $apiId")
            }
        } catch (e: Exception) {
            errorApiFiles.add(element.name + "-mysample")
            projectService.log("Error processing default samples: ${e.message}")
        }
    }
    
    /**
     * Get saved test data (MySample)
     */
    suspend fun getSavedTestData(apiId: String): IcomposerTestResponse? {
        // Same samples endpoint and IsDefault=Y filter as getAPIDefaultSample, but only 5 entries,
        // parsed into IcomposerTestResponse.
        try {
            val config = projectService.getConfig()
            val url = if (config.testUrl.isNotEmpty()) config.testUrl else null
            val client = projectService.apiClient.createHttpClient(url, null, Environment.TEST)
            
            val apiSamplesPath = UrlUtils.getApiSamplesPath(url)
            val response = client.post(apiSamplesPath, mapOf(
                "GroupId" to apiId,
                "IsDefault" to "Y",
                "PageIndex" to 1,
                "PageSize" to 5,
                "OwnerOnly" to "N"
            ))
                
            val apiResponse = gson.fromJson(response, IcomposerTestResponse::class.java)
            apiResponse.elementsInCurrentPage = apiResponse.elementsInCurrentPage ?: emptyList()
            
            return apiResponse
        } catch (e: Exception) {
            projectService.showErrorNotification("Failed to get saved test data", e)
            throw e
        }
    }
    
    /**
     * Get recent test data
     */
    suspend fun getRecentTestData(apiId: String): IcomposerTestResponse? {
        // Same as getSavedTestData without the IsDefault filter: the first 5 samples of any kind.
        try {
            val config = projectService.getConfig()
            val url = if (config.testUrl.isNotEmpty()) config.testUrl else null
            val client = projectService.apiClient.createHttpClient(url, null, Environment.TEST)
            
            val apiSamplesPath = UrlUtils.getApiSamplesPath(url)
            val response = client.post(apiSamplesPath, mapOf(
                "GroupId" to apiId,
                "PageIndex" to 1,
                "PageSize" to 5,
                "OwnerOnly" to "N"
            ))
                
            val apiResponse = gson.fromJson(response, IcomposerTestResponse::class.java)
            apiResponse.elementsInCurrentPage = apiResponse.elementsInCurrentPage ?: emptyList()
            
            return apiResponse
        } catch (e: Exception) {
            projectService.showErrorNotification("Failed to get recent test data", e)
            throw e
        }
    }
    
    /**
     * Get all groups
     */
    suspend fun getAllGroups(): List<GroupConfigurationItem> {
        try {
            val config = projectService.getConfig()
            val url = if (config.mcUrl.isNotEmpty()) config.mcUrl else null
            // Groups come from the MC side. A blank mcUrl is passed as null, and the fixed path
            // already carries resourceCode=RESTAPI in its query string.
            val client = projectService.apiClient.createHttpClient(url, null, Environment.MC)

            val response = client.get("/platform/context/public/context/v1/group/list/resourceCode?resourceCode=RESTAPI")
            // The anonymous TypeToken subclass keeps the List<GroupConfigurationItem> element type
            // at runtime, so Gson builds typed items rather than maps.
            val listType = object : TypeToken<List<GroupConfigurationItem>>() {}.type
            val json: List<GroupConfigurationItem> = gson.fromJson(response, listType)
            return json
        } catch (e: Exception) {
            projectService.handleApiError(e)
            throw e
        }
    }
    
    /**
     * Get all group and module code table
     * This method retrieves both group and module data from GarroRio platform
     * using the resourceCode=RESTAPI parameter
     */
    suspend fun getAllGroupModuleCodeTable(): GroupModuleCodeTableResult {
        // Builds two code tables from one TEST group list: a module table deduplicated by module
        // id, and a group table whose filter holds each group's module id.
        return try {
            val allGroupCodeTableArray = mutableListOf<CodeTableItem>()
            val allModuleCodeTableArray = mutableListOf<CodeTableItem>()

            try {
                val params = mapOf(
                    "resourceCode" to "RESTAPI"
                )

                val config = projectService.getConfig()
                val targetUrl = config.testUrl

                val client = projectService.apiClient.createHttpClient(config.testUrl, null, Environment.TEST)
                // On success only the first 500 characters of the response are logged; on a parse
                // failure the full response is logged.
                val response = client.get(UrlUtils.getGroupListPath(targetUrl), params)

                // Log response for debugging (first 500 chars only)
                projectService.log("Raw API response for group/module data: ${response.take(500)}...")

                val type = object : TypeToken<List<GroupConfigurationItem>>() {}.type

                val data: List<GroupConfigurationItem> = try {
                    // The !! turns a null parse result, such as from an empty body, into an
                    // exception that is caught and wrapped like any other parse error.
                    gson.fromJson<List<GroupConfigurationItem>>(response, type)!!
                } catch (jsonException: Exception) {
                    projectService.log("JSON parsing error: ${jsonException.message}")
                    projectService.log("Response content: $response")
                    throw Exception("Failed to parse group and module data: ${jsonException.message}", jsonException)
                }

                // An empty list returns empty tables at once, with a log line but no notification.
                if (data.isEmpty()) {
                    projectService.log("Warning: No group/module data received from API")
                    return GroupModuleCodeTableResult(emptyList(), emptyList())
                }
                
                // Groups A and B in module 7 and C in module 9 give modules [7, 9] and groups
                // [A→7, B→7, C→9]. The duplicate check scans the module list for each item.
                data.forEach { item ->
                    try {
                        // Check if module already exists to avoid duplicates
                        val moduleExists = allModuleCodeTableArray.any { it.id == item.module.moduleId }
                        
                        if (!moduleExists) {
                            allModuleCodeTableArray.add(
                                CodeTableItem(
                                    id = item.module.moduleId,
                                    text = item.module.name
                                )
                            )
                        }

                        allGroupCodeTableArray.add(
                            CodeTableItem(
                                id = item.groupId,
                                text = item.name,
                                filter = item.module.moduleId
                            )
                        )
                    } catch (itemException: Exception) {
                        // A failing item is logged and left out, while the remaining items are
                        // still processed.
                        projectService.log("Error processing item: ${item.name} - ${itemException.message}")
                        // Continue processing other items
                    }
                }
                
                projectService.log("Retrieved ${allModuleCodeTableArray.size} modules and ${allGroupCodeTableArray.size} groups")

                // Modules come first and groups second in the result.
                GroupModuleCodeTableResult(
                    allModuleCodeTableArray.toList(),
                    allGroupCodeTableArray.toList()
                )
            } catch (e: Exception) {
                projectService.log("Failed to get group and module code table: ${e.message}")
                e.printStackTrace()
                // Failures are logged with a stack trace, shown as a notification and rethrown;
                // the outer catch passes them on unchanged.
                projectService.showErrorNotification("Failed to get group and module code table", e)
                throw e
            }
        } catch (e: Exception) {
            // Re-throw the exception to the caller
            throw e
        }
    }
    
    /**
     * Save a new API and return the saved API with ID
     */
    suspend fun saveNewApi(
        restfulName: String,
        moduleId: Long,
        groupId: Long,
        status: Int,
        requestMethod: Int = 1,
        requestType: Int = 0,
        requestModelId: Long? = null,
        responseType: Int = 0,
        responseModelId: Long? = null,
        apiPath: String = "",
        description: String = "",
        isSse: String = "N",
        integration: String = "N"
    ): ApiDetail? = saveNewApiInternal(
        environment = Environment.TEST,
        oldPrimaryKey = null,
        restfulName = restfulName,
        moduleId = moduleId,
        groupId = groupId,
        status = status,
        requestMethod = requestMethod,
        requestType = requestType,
        requestModelId = requestModelId,
        responseType = responseType,
        responseModelId = responseModelId,
        apiPath = apiPath,
        description = description,
        isSse = isSse,
        integration = integration
    )

    /** Create a new API directly in Portal (MC) environment. */
    suspend fun createNewApiInPortal(
        restfulName: String,
        moduleId: Long,
        groupId: Long,
        status: Int,
        requestMethod: Int = 1,
        requestType: Int = 0,
        requestModelId: Long? = null,
        responseType: Int = 0,
        responseModelId: Long? = null,
        apiPath: String = "",
        description: String = "",
        isSse: String = "N",
        integration: String = "N"
    ): ApiDetail? = saveNewApiInternal(
        environment = Environment.MC,
        oldPrimaryKey = null,
        restfulName = restfulName,
        moduleId = moduleId,
        groupId = groupId,
        status = status,
        requestMethod = requestMethod,
        requestType = requestType,
        requestModelId = requestModelId,
        responseType = responseType,
        responseModelId = responseModelId,
        apiPath = apiPath,
        description = description,
        isSse = isSse,
        integration = integration
    )

    /**
     * Create the runtime API entry linked to the given Portal primary key.
     */
    suspend fun saveNewApiLinkedToPortal(
        portalId: Long,
        restfulName: String,
        moduleId: Long,
        groupId: Long,
        status: Int,
        requestMethod: Int = 1,
        requestType: Int = 0,
        requestModelId: Long? = null,
        responseType: Int = 0,
        responseModelId: Long? = null,
        apiPath: String = "",
        description: String = "",
        isSse: String = "N",
        integration: String = "N"
    ): ApiDetail? = saveNewApiInternal(
        environment = Environment.TEST,
        oldPrimaryKey = portalId,
        restfulName = restfulName,
        moduleId = moduleId,
        groupId = groupId,
        status = status,
        requestMethod = requestMethod,
        requestType = requestType,
        requestModelId = requestModelId,
        responseType = responseType,
        responseModelId = responseModelId,
        apiPath = apiPath,
        description = description,
        isSse = isSse,
        integration = integration
    )

    /**
     * The three public save wrappers differ only in what they pass here. saveNewApi passes TEST
     * with no key, createNewApiInPortal passes MC with no key, and saveNewApiLinkedToPortal passes
     * TEST with the portal id as OldPrimaryKey.
     */
    private suspend fun saveNewApiInternal(
        environment: Environment,
        oldPrimaryKey: Long?,
        restfulName: String,
        moduleId: Long,
        groupId: Long,
        status: Int,
        requestMethod: Int = 1,
        requestType: Int = 0,
        requestModelId: Long? = null,
        responseType: Int = 0,
        responseModelId: Long? = null,
        apiPath: String = "",
        description: String = "",
        isSse: String = "N",
        integration: String = "N"
    ): ApiDetail? {
        try {
            // A blank apiPath defaults to the name with a leading slash, so "orderQuery" becomes
            // "/orderQuery"; a given path is sent as is.
            val finalPath = if (apiPath.isNotBlank()) apiPath else "/${restfulName}"
            // Explicit value type so that null model ids can be stored
            val requestBody = mutableMapOf<String, Any?>(
                "AppName" to "api-orchestration",
                "GroupId" to groupId,
                "Integration" to integration,
                "IsSse" to isSse,
                "ModuleId" to moduleId,
                "Name" to restfulName,
                "Path" to finalPath,
                "Description" to description,
                "RequestMethod" to requestMethod,
                "RequestType" to requestType,
                "RequestModelId" to requestModelId,
                "ResponseType" to responseType,
                "ResponseModelId" to responseModelId,
                "Status" to status,
            )
            // OldPrimaryKey is added only when linking, so the plain and portal saves send no such
            // key.
            if (oldPrimaryKey != null) {
                requestBody["OldPrimaryKey"] = oldPrimaryKey
            }
            // The whole request body is written to the log.
            projectService.log("Saving new API with data: $requestBody")

            // The client gets only the environment, and apiRestfulSavePath chooses the path from
            // that same environment.
            val client = projectService.apiClient.createHttpClient(null, null, environment)
            val response = client.post(apiRestfulSavePath(environment), requestBody)

            // The returned ApiDetail is whatever the server answers; its id is only logged here.
            val apiDetail = gson.fromJson(response, ApiDetail::class.java)
            projectService.log("API saved successfully with ID: ${apiDetail.id}")

            return apiDetail
        } catch (e: Exception) {
            projectService.showErrorNotification("Failed to save new API", e)
            throw e
        }
    }

    /**
     * Notify BizAsset to create or sync the biz node.
     * Only runs when code source is BIZASSET.
     */
    suspend fun triggerBizAssetCreate(icmpGroup: String, name: String) {
        // Does nothing unless the code source setting is BIZASSET, and also returns early for a
        // blank name.
        val settings = projectService.getSettingsState()
        if (settings.codeSource != CodeSource.BIZASSET) {
            return
        }
        if (name.isBlank()) {
            projectService.log("BizAsset createBiz skipped: name is blank")
            return
        }

        // Blank repository or branch values count as missing.
        val repository = projectService.getGitAddress()?.takeIf { it.isNotBlank() }
        val branch = projectService.getBranchName()?.takeIf { it.isNotBlank() }
        val missing = buildList {
            if (repository == null) add("仓库地址")
            if (branch == null) add("分支名称")
        }
        // When either value is missing, no request is sent. The message naming the missing
        // settings is logged with the current values and shown as a warning notification.
        if (missing.isNotEmpty()) {
            val msg = "BizAsset 请求未发送：${missing.joinToString("、")} 未配置。"
            projectService.log("$msg 当前 repo=$repository, branch=$branch")
            projectService.showNotification(msg, NotificationType.WARNING)
            return
        }

        try {
            val config = projectService.getConfig()
            val client = projectService.apiClient.createHttpClient(config.testUrl, null, Environment.TEST)
            // These cannot throw, since the missing check above has already returned when either
            // value was null.
            val repositoryValue = requireNotNull(repository)
            val branchValue = requireNotNull(branch)
            val repoEnc = URLEncoder.encode(repositoryValue, Charsets.UTF_8.name())
            val branchEnc = URLEncoder.encode(branchValue, Charsets.UTF_8.name())
            // Every value is URL-encoded before it goes into the parameter map passed as the
            // post's second argument, with null as the third.
            val queryParams = mapOf(
                "icmpGroup" to URLEncoder.encode(icmpGroup, Charsets.UTF_8.name()),
                "name" to URLEncoder.encode(name, Charsets.UTF_8.name()),
                "repository" to repoEnc,
                "branch" to branchEnc
            )
            projectService.log("Calling BizAsset createBiz with icmpGroup=$icmpGroup, name=$name, repository=$repositoryValue, branch=$branchValue")
            val response = client.post(
                UrlUtils.getCreateBizPath(config.testUrl),
                queryParams,
                null
            )
            // Only the first 500 characters of the response are logged.
            projectService.log("BizAsset createBiz response: ${response.take(500)}")
        } catch (e: Exception) {
            // Failures here are logged and handed to handleApiError but not rethrown, so callers
            // see a normal return.
            projectService.log("BizAsset createBiz failed: ${e.message}")
            projectService.handleApiError(e)
        }
    }

    /**
     * Create local file for saved API in the correct folder structure
     */
    suspend fun createLocalFileForSavedApi(savedApi: ApiDetail, project: Project) {
        // Lays out <basePath>/src/dev/<level>/<groupCode>/api/<name>/<name>.groovy and writes the
        // API's content, or a default template, into it. The name is used unchanged, spaces
        // included, whereas processApiElement strips whitespace from the folder name.
        try {
            val basePath = project.basePath ?: throw IllegalArgumentException("No project directory found")
            
            // 1. 确保 /src/dev 文件夹存在
            val rootSrcPath = Paths.get(basePath, "src", "dev").toFile()
            if (!rootSrcPath.exists()) {
                rootSrcPath.mkdirs()
            }
            
            // 2. 根据 RecordUsage 确定文件夹名称
            val recordUsage = savedApi.recordUsage ?: 2 // 默认为 Platform
            // A null recordUsage counts as 2, and any value outside 2 to 5 also lands in Platform;
            // 4, for example, gives src/dev/BusinessRegion.
            val folderInfo = when (recordUsage) {
                2 -> "Platform"           // 平台级
                3 -> "BusinessCore"       // 业务核心级
                4 -> "BusinessRegion"     // 业务区域级  
                5 -> "Tenant"             // 租户级
                else -> "Platform"        // 默认平台级
            }
            
            projectService.log("Creating local file for API: ${savedApi.name} in folder: $folderInfo (RecordUsage: $recordUsage)")
            
            // 3. 创建对应的 RecordUsage 文件夹
            val recordUsagePath = rootSrcPath.resolve(folderInfo)
            if (!recordUsagePath.exists()) {
                recordUsagePath.mkdirs()
            }
            
            // 4. 获取或创建 Group 文件夹
            val groups = getAllGroups()
            val group = groups.firstOrNull { it.groupId == savedApi.groupId }
            
            // An unknown group id falls back to a DEFAULT_GROUP folder.
            val groupCode = if (group != null) {
                group.code
            } else {
                projectService.log("Warning: No matching group found for GroupId: ${savedApi.groupId}, using default group structure")
                // 如果找不到确切的组，使用默认组文件夹
                "DEFAULT_GROUP"
            }
            
            // Logged as found even when the fallback folder was chosen.
            projectService.log("Found group: $groupCode for GroupId: ${savedApi.groupId}")
            
            val groupFolderPath = recordUsagePath.resolve(groupCode)
            // Rejects a group code that would leave the record usage folder, before the group
            // folder is created.
            requireWithinBase(recordUsagePath.toPath(), groupFolderPath.toPath())
            if (!groupFolderPath.exists()) {
                groupFolderPath.mkdirs()
            }
            
            // 5. 创建 api 子文件夹
            val apiFolderPath = groupFolderPath.resolve("api")
            if (!apiFolderPath.exists()) {
                apiFolderPath.mkdirs()
            }
            
            // 6. 创建 API 名称文件夹（保持原始名称）
            val apiName = savedApi.name
            val apiSpecificFolderPath = apiFolderPath.resolve(apiName)
            val apiFileName = "$apiName.groovy"
            val apiFile = apiSpecificFolderPath.resolve(apiFileName)
            // The name folder and file are checked before they are created. A rejected name leaves
            // the group and api folders already created.
            requireWithinBase(recordUsagePath.toPath(), apiSpecificFolderPath.toPath())
            requireWithinBase(recordUsagePath.toPath(), apiFile.toPath())
            if (!apiSpecificFolderPath.exists()) {
                apiSpecificFolderPath.mkdirs()
            }
            
            // 7. 创建本地 .groovy 文件（与 API 名称相同）

            // 使用完整的 API 内容（如果可用），否则创建带基本信息的默认内容
            val apiContent = savedApi.content ?: createDefaultApiContent(savedApi)

            // 直接写入文件
            apiFile.writeText(apiContent, Charsets.UTF_8)

            // The write above replaces an existing file outright, without the hash comparison or
            // baseline update that processApiElement performs.
            val savedFilePath = apiFile.absolutePath
            projectService.log("API file created successfully at: $savedFilePath")
            
            // 8. 创建元数据文件
            writeMetadataFile(apiSpecificFolderPath, "api", savedApi)
            
            // 9. 刷新项目文件树以显示新文件
            ApplicationManager.getApplication().invokeLater {
                // The VFS refresh is queued through invokeLater, so it runs on the application's
                // event thread after this method has returned.
                refreshProjectFiles(project, basePath)
            }
            
        } catch (e: Exception) {
            projectService.showErrorNotification("Failed to create local file for saved API", e)
            throw e
        }
    }
    
    /**
     * Write metadata file for the saved item
     */
    private fun writeMetadataFile(targetFolder: File, type: String, detail: ApiDetail) {
        // Writes the detail under a key equal to type ("api" or "function" from the callers here),
        // beside a "local" block with environment "dev". The location comes from MetadataPathUtils
        // by type and name, and any failure is only logged.
        try {
            val metadataPath = MetadataPathUtils.getMetadataFile(projectService.project, type, detail.name)
            
            val metadata = mapOf(
                type to detail,
                "local" to mapOf(
                    "savedAt" to Instant.now().toString(),
                    "pluginVersion" to "1.0.0",
                    "savedBy" to "IComposer Plugin",
                    "environment" to "dev"
                )
            )

            val prettyGson = GsonBuilder().setPrettyPrinting().create()
            // Files.writeString needs the parent folder to exist, and it replaces an existing
            // file.
            Files.writeString(metadataPath, prettyGson.toJson(metadata))

            // Capitalises only the first character for the log, so "api" becomes "Api".
            projectService.log("${type.replaceFirstChar { c -> if (c.isLowerCase()) c.titlecase() else c.toString() }} metadata saved to: ${metadataPath.toAbsolutePath()}")
        } catch (e: Exception) {
            projectService.log("Failed to save $type metadata: ${e.message}")
        }
    }
    
    /**
     * Create default API content when actual content is not available
     */
    private fun createDefaultApiContent(savedApi: ApiDetail): String {
        // Placeholder Groovy used when the server returns no content. A null path is shown as "/"
        // plus the name, and trimIndent removes the shared leading indentation.
        return """
        // API: ${savedApi.name}
        // Path: ${savedApi.path ?: "/" + savedApi.name}
        // Module ID: ${savedApi.moduleId}
        // Group ID: ${savedApi.groupId}
        // Created by IComposer Plugin
        
        // TODO: Add your API implementation here
        
        def execute(context) {
            // Your API logic here
            return [:]
        }
        """.trimIndent()
    }
    
    /**
     * Refresh project files in IDE after creating local file
     */
    private fun refreshProjectFiles(project: Project, baseDir: String) {
        // Refreshes the whole project tree recursively and synchronously. If the local file system
        // does not know the base folder nothing happens, and errors are only logged.
        try {
            val localFileSystem = LocalFileSystem.getInstance()
            val baseFolder = localFileSystem.findFileByPath(baseDir)
            
            if (baseFolder != null) {
                // Refresh the parent directories to ensure new files appear in Project Structure
                baseFolder.refresh(false, true) // async=false, recursive=true
                projectService.log("Project files refreshed successfully")
            }
        } catch (e: Exception) {
            projectService.log("Failed to refresh project files: ${e.message}")
        }
    }
    
    
    /**
     * Save a new Service Function and return the saved function with ID
     */
    suspend fun saveNewServiceFunction(
        functionName: String,
        moduleId: Long,
        groupId: Long,
        status: Int,
        funcScope: Int,
        description: String?
    ): ApiDetail? =
        saveNewServiceFunctionInternal(
            environment = Environment.TEST,
            oldPrimaryKey = null,
            functionName = functionName,
            moduleId = moduleId,
            groupId = groupId,
            status = status,
            funcScope = funcScope,
            description = description
        )

    /** Create a new Service Function directly in Portal (MC) environment. */
    suspend fun createNewServiceFunctionInPortal(
        functionName: String,
        moduleId: Long,
        groupId: Long,
        status: Int,
        funcScope: Int,
        description: String?
    ): ApiDetail? =
        saveNewServiceFunctionInternal(
            environment = Environment.MC,
            oldPrimaryKey = null,
            functionName = functionName,
            moduleId = moduleId,
            groupId = groupId,
            status = status,
            funcScope = funcScope,
            description = description
        )

    /** Create runtime Service Function linked to Portal primary key ([portalId]). */
    suspend fun saveNewServiceFunctionLinkedToPortal(
        portalId: Long,
        functionName: String,
        moduleId: Long,
        groupId: Long,
        status: Int,
        funcScope: Int,
        description: String?
    ): ApiDetail? =
        saveNewServiceFunctionInternal(
            environment = Environment.TEST,
            oldPrimaryKey = portalId,
            functionName = functionName,
            moduleId = moduleId,
            groupId = groupId,
            status = status,
            funcScope = funcScope,
            description = description
        )

    /**
     * Like saveNewApiInternal, this is shared by three wrappers: TEST with no key, MC with no key,
     * and TEST with the portal id as OldPrimaryKey. The body always sends empty Content and
     * explicit nulls for RequestType and SourceCode.
     */
    private suspend fun saveNewServiceFunctionInternal(
        environment: Environment,
        oldPrimaryKey: Long?,
        functionName: String,
        moduleId: Long,
        groupId: Long,
        status: Int,
        funcScope: Int,
        description: String?
    ): ApiDetail {
        try {
            // The description is trimmed, or null when missing or blank. "  calc tax " becomes
            // "calc tax", while "   " becomes null, so no Description key is sent.
            val normalizedDescription = description?.trim().orEmpty().takeIf { it.isNotEmpty() }
            val requestBody = mutableMapOf<String, Any?>(
                "FuncScope" to funcScope,
                "GroupId" to groupId,
                "ModuleId" to moduleId,
                "Name" to functionName,
                "Status" to status,
                "Content" to "",
                "RequestType" to null,
                "SourceCode" to null
            )
            normalizedDescription?.let { requestBody["Description"] = it }
            oldPrimaryKey?.let { requestBody["OldPrimaryKey"] = it }

            projectService.log("Saving new Service Function with data: $requestBody")

            val client = projectService.apiClient.createHttpClient(null, null, environment)
            // Posted to the function save path chosen by environment, with a client given only
            // that environment.
            val response = client.post(apiFunctionSavePath(environment), requestBody)

            var functionDetail = gson.fromJson(response, ApiDetail::class.java)
            // If the server's answer lacks a description, the one that was sent is copied into the
            // returned detail.
            if (normalizedDescription != null && functionDetail.description.isNullOrBlank()) {
                functionDetail = functionDetail.copy(description = normalizedDescription)
            }
            projectService.log("Service Function saved successfully with ID: ${functionDetail.id}")

            return functionDetail
        } catch (e: Exception) {
            projectService.showErrorNotification("Failed to save new Service Function", e)
            throw e
        }
    }
    
    /**
     * Create local file for saved Service Function in the correct folder structure
     */
    suspend fun createLocalFileForSavedServiceFunction(savedFunction: ApiDetail, project: Project) {
        // Same layout and steps as createLocalFileForSavedApi, with a function subfolder instead
        // of api: <basePath>/src/dev/<level>/<groupCode>/function/<name>/<name>.groovy.
        try {
            val basePath = project.basePath ?: throw IllegalArgumentException("No project directory found")
            
            // 1. 确保 /src/dev 文件夹存在
            val rootSrcPath = Paths.get(basePath, "src", "dev").toFile()
            if (!rootSrcPath.exists()) {
                rootSrcPath.mkdirs()
            }
            
            // 2. 根据 RecordUsage 确定文件夹名称
            val recordUsage = savedFunction.recordUsage ?: 2 // 默认为 Platform
            // Same mapping as for APIs: null counts as 2, and anything outside 2 to 5 goes to
            // Platform.
            val folderInfo = when (recordUsage) {
                2 -> "Platform"           // 平台级
                3 -> "BusinessCore"       // 业务核心级
                4 -> "BusinessRegion"     // 业务区域级  
                5 -> "Tenant"             // 租户级
                else -> "Platform"        // 默认平台级
            }
            
            projectService.log("Creating local file for Service Function: ${savedFunction.name} in folder: $folderInfo (RecordUsage: $recordUsage)")
            
            // 3. 创建对应的 RecordUsage 文件夹
            val recordUsagePath = rootSrcPath.resolve(folderInfo)
            if (!recordUsagePath.exists()) {
                recordUsagePath.mkdirs()
            }
            
            // 4. 获取或创建 Group 文件夹
            val groups = getAllGroups()
            // The group list is fetched from the MC side on every call; an unknown group id falls
            // back to DEFAULT_GROUP.
            val group = groups.firstOrNull { it.groupId == savedFunction.groupId }
            
            val groupCode = if (group != null) {
                group.code
            } else {
                projectService.log("Warning: No matching group found for GroupId: ${savedFunction.groupId}, using default group structure")
                // 如果找不到确切的组，使用默认组文件夹
                "DEFAULT_GROUP"
            }
            
            projectService.log("Found group: $groupCode for GroupId: ${savedFunction.groupId}")
            
            val groupFolderPath = recordUsagePath.resolve(groupCode)
            // Path checks run before each folder is created, so a group code or function name that
            // escapes the record usage folder throws here.
            requireWithinBase(recordUsagePath.toPath(), groupFolderPath.toPath())
            if (!groupFolderPath.exists()) {
                groupFolderPath.mkdirs()
            }
            
            // 5. 创建 function 子文件夹
            val functionFolderPath = groupFolderPath.resolve("function")
            if (!functionFolderPath.exists()) {
                functionFolderPath.mkdirs()
            }
            
            // 6. 创建 Function 名称文件夹（保持原始名称）
            val functionName = savedFunction.name
            val functionSpecificFolderPath = functionFolderPath.resolve(functionName)
            val functionFileName = "$functionName.groovy"
            val functionFile = functionSpecificFolderPath.resolve(functionFileName)
            requireWithinBase(recordUsagePath.toPath(), functionSpecificFolderPath.toPath())
            requireWithinBase(recordUsagePath.toPath(), functionFile.toPath())
            if (!functionSpecificFolderPath.exists()) {
                functionSpecificFolderPath.mkdirs()
            }
            
            // 7. 创建本地 .groovy 文件（与 Function 名称相同）

            // 使用完整的 Function 内容（如果可用），否则创建带基本信息的默认内容
            val functionContent = savedFunction.content ?: createDefaultServiceFunctionContent(savedFunction)

            // 直接写入文件
            functionFile.writeText(functionContent, Charsets.UTF_8)

            // The write above replaces an existing function file without any hash comparison.
            val savedFilePath = functionFile.absolutePath
            projectService.log("Service Function file created successfully at: $savedFilePath")
            
            // 8. 创建元数据文件
            writeMetadataFile(functionSpecificFolderPath, "function", savedFunction)
            
            // 9. 刷新项目文件树以显示新文件
            ApplicationManager.getApplication().invokeLater {
                // The refresh is deferred so the new file shows in the project tree once it runs.
                refreshProjectFiles(project, basePath)
            }
            
        } catch (e: Exception) {
            projectService.showErrorNotification("Failed to create local file for saved Service Function", e)
            throw e
        }
    }
    
    /**
     * Create default Service Function content when actual content is not available
     */
    private fun createDefaultServiceFunctionContent(savedFunction: ApiDetail): String {
        // Placeholder Groovy for a function saved without content; the header shows "/" plus the
        // name when path is null.
        return """
        // Service Function: ${savedFunction.name}
        // Path: ${savedFunction.path ?: "/" + savedFunction.name}
        // Module ID: ${savedFunction.moduleId}
        // Group ID: ${savedFunction.groupId}
        // Created by IComposer Plugin
        
        // TODO: Add your Service Function implementation here
        
        def execute(context) {
            // Your service function logic here
            return [:]
        }
        """.trimIndent()
    }
    
    /**
     * Load code table field map
     * This returns the mapping between code table IDs and their names for all field types
     * used in AddApis
     */
    suspend fun loadCodeTableFieldMap(): CodeTableFieldMapResponse {
        // Fetched from the MC side at a fixed path; the log counts the entries in the appName,
        // groupId and moduleId collections.
        try {
            val config = projectService.getConfig()
            val url = if (config.mcUrl.isNotEmpty()) config.mcUrl else null
            val client = projectService.apiClient.createHttpClient(url, null, Environment.MC)
            
            val response = client.get("/platform/api-orchestration-test/v1/ide/loadCodeTableFieldMap")

            val fieldMapResponse = gson.fromJson(response, CodeTableFieldMapResponse::class.java)
            
            projectService.log("Code table field map loaded successfully: ${fieldMapResponse.appName.size} AppNames, ${fieldMapResponse.groupId.size} Groups, ${fieldMapResponse.moduleId.size} Modules")
            
            return fieldMapResponse
        } catch (e: Exception) {
            projectService.showErrorNotification("Failed to load code table field map", e)
            throw e
        }
    }

    /**
     * 根据最终 Name 判断运行时是否已经存在同名资源。
     *
     * 主要用于处理：
     * Portal 创建后，再次创建运行时资源时出现重名的问题
     */
    suspend fun shouldSkipRuntimeSaveAfterPortalCreateByName(
        name: String,
        portalId: Long
    ): Boolean {
        // Returns true only when a TEST lookup by the exact name finds a record with an id or a
        // non-blank name. A blank testUrl or name, a portalId of zero or less, and any failed
        // request or parse all give false.
        val config = projectService.getConfig()
        val targetUrl = config.testUrl
        if (targetUrl.isBlank() || name.isBlank()) return false

        // Portal 不存在，无需处理
        if (portalId <= 0L) return false

        // The client is given the TEST URL and no environment, while the path is the fixed
        // TEST-form find path from apiFindByNamePath.
        val client = projectService.apiClient.createHttpClient(config.testUrl, null, null)
        val params = mapOf("name" to name)
        val detail = try {
            val testResponse = client.get(apiFindByNamePath(Environment.TEST), params)
            // Gson returns null for an empty body, which the check below treats as not found.
            flexibleGson.fromJson(testResponse, FlexibleApiDetail::class.java)
        } catch (_: Exception) {
            null
        }
        // 请求失败或返回空 JSON 时视为不存在
        return detail != null && (detail.id != null || detail.name.isNotBlank())
    }
}
