package com.garrorio.intellij.plugins.icomposer.services

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.garrorio.intellij.plugins.icomposer.common.Environment
import com.garrorio.intellij.plugins.icomposer.models.GroupConfigurationItem
import com.garrorio.intellij.plugins.icomposer.models.ModuleInfo
import com.garrorio.intellij.plugins.icomposer.utils.FileUtils
import com.garrorio.intellij.plugins.icomposer.utils.HashUtils
import com.garrorio.intellij.plugins.icomposer.utils.UrlUtils
import java.io.File
import java.nio.file.Paths

/**
 * Fetches data models from the API and writes each one as a JSON file and a Groovy file under
 * recordUsage/groupCode/model/name. It then records base MD5 values for the Groovy file.
 */
class DataModelService(
    private val projectService: IComposerProjectService
) {
    
    private val gson: Gson = Gson()
    
    data class DataModelListResponse(
        var ElementsInCurrentPage: List<DataModelElementVO>? = emptyList(),
        val NumberOfElementsInCurrentPage: Int = 0,
        val TotalElements: Int = 0,
        val TotalPages: Int = 0
    )
    
    data class DataModelElementVO(
        @SerializedName("Id") val id: Long? = null,
        @SerializedName("Name") val name: String? = null,
        @SerializedName("GroupId") val groupId: Long? = null,
        @SerializedName("ModuleId") val moduleId: Long? = null,
        @SerializedName("RecordUsage") val recordUsage: Int? = null,
        @SerializedName("Content") val content: String? = null,
        @SerializedName("Status") val status: Int? = null,
        @SerializedName("Version") val version: Int? = null,
        @SerializedName("Md5Value") val md5Value: String? = null,
        @SerializedName("Description") val description: String? = null,
        @SerializedName("StaticCompile") val staticCompile: String? = null,
        @SerializedName("SourceCode") val sourceCode: String? = null,
        @SerializedName("LatestUpdateTime") val latestUpdateTime: String? = null
    )
    
    // ========== API Methods ==========
    
    /**
     * getDataModelPagingList
     * Gets paginated list of data models from the API.
     * @param recordUsage optional filter for record usage (can be null)
     * @param url optional URL override
     * @param token optional token override
     * @param pageIndex the page number (1-based)
     * @param pageSize the number of items per page
     * @return DataModelListResponse with pagination info
     */
    suspend fun getDataModelPagingList(
        recordUsage: Int?,
        url: String?,
        token: String?,
        pageIndex: Int,
        pageSize: Int
    ): DataModelListResponse {
        try {
            val config = projectService.getConfig()
            val targetUrl = url ?: config.testUrl
            // The client gets the override url exactly as passed, which may be null, while the
            // request path is built from targetUrl, which falls back to config.testUrl.
            val client = projectService.apiClient.createHttpClient(url, token, Environment.TEST)
            
            // Build payload with only non-null values
            val payload = mutableMapOf<String, Any>()
            recordUsage?.let { payload["recordUsage"] = it }
            
            // Build URL with pagination query parameters
            val baseUrl = UrlUtils.getDataModelListPagePath(targetUrl)
            val urlWithParams = "$baseUrl?pageIndex=$pageIndex&pageSize=$pageSize"
            
            // Without a recordUsage filter the request body is null rather than an empty map.
            val response = client.post(urlWithParams, if (payload.isNotEmpty()) payload else null)
            val result = gson.fromJson(response, DataModelListResponse::class.java)
            // Ensure ElementsInCurrentPage is never null
            result.ElementsInCurrentPage = result.ElementsInCurrentPage ?: emptyList()
            return result
            
        } catch (e: Exception) {
            projectService.handleApiError(e)
            // The error is reported here and then rethrown, so callers with their own catch also
            // see it.
            throw e
        }
    }
    
    /**
     * getDataModelsByModule
     * Gets all data models by module ID from the MC URL.
     * @param moduleId the module ID to filter by
     * @param status optional status filter (default: 1)
     * @return List of DataModelElementVO
     */
    suspend fun getDataModelsByModule(
        moduleId: Long,
        status: Int? = 1
    ): List<DataModelElementVO> {
        try {
            val config = projectService.getConfig()
            // An empty configured MC URL is passed on as null rather than as an empty string.
            val url = config.mcUrl.takeIf { it.isNotEmpty() }
            val client = projectService.apiClient.createHttpClient(url, null, Environment.MC)
            val payload = mutableMapOf<String, Any>("moduleId" to moduleId)
            status?.let { payload["status"] = it }
            
            // Only one page of up to 1000 models is requested, so further models for the module
            // are not returned.
            val response = client.post("/platform/rule/v1/flow/dataModel/find/list/page?pageIndex=1&pageSize=1000", payload)
            val result = gson.fromJson(response, DataModelListResponse::class.java)
            return result.ElementsInCurrentPage ?: emptyList()
            
        } catch (e: Exception) {
            projectService.handleApiError(e)
            throw e
        }
    }
    
    /**
     * Processes data models for a specific record usage and saves them to the file system.
     */
    suspend fun processModelData(
        recordUsage: Int,
        recordUsageFolderPath: String,
        groups: List<GroupConfigurationItem>,
        errorModelFiles: MutableList<String>,
        selectedModuleIds: List<ModuleInfo>,
        excludeFromCommitForNewEntries: Boolean = false
    ): Boolean {
        try {
            val allModels = mutableListOf<DataModelElementVO>()
            val config = projectService.getConfig()
            // As with the MC URL, an empty test URL becomes null before it is passed to the paging
            // call.
            val url = config.testUrl.takeIf { it.isNotEmpty() }
            var currentPage = 1
            val pageSize = 1000
            var hasMorePages = true
            var totalElements = 0
            
            // Fetch all pages of data models for the given recordUsage
            while (hasMorePages) {
                val response = getDataModelPagingList(recordUsage, url, null, currentPage, pageSize)
                val pageData = response.ElementsInCurrentPage ?: emptyList()
                
                if (pageData.isNotEmpty()) {
                    // Store pagination info from first page
                    if (currentPage == 1) {
                        // TotalElements is read only from the first page. Later pages never change
                        // the stop condition.
                        totalElements = response.TotalElements
                        projectService.log("Found $totalElements total data models for recordUsage: $recordUsage")
                    }
                    
                    allModels.addAll(pageData)
                    projectService.log("Loaded data model page $currentPage: ${pageData.size} entries (Total so far: ${allModels.size}/$totalElements)")
                    
                    // Check if we need to fetch more pages
                    hasMorePages = pageData.size == pageSize && allModels.size < totalElements
                    // The cap allows at most 100 pages of 1000, so 100,000 models. Anything past
                    // that is dropped with only a log line.
                    currentPage++
                    
                    // Safety check: prevent infinite loops
                    if (currentPage > 100) {
                        projectService.log("Warning: Reached maximum page limit (100) for recordUsage: $recordUsage")
                        break
                    }
                } else {
                    hasMorePages = false
                }
            }
            
            // The result is false both when nothing was fetched and when the catch below ran, so a
            // caller cannot tell the two apart.
            if (allModels.isEmpty()) {
                return false
            }
            
            // Process each data model
            for (modelData in allModels) {
                processModelElement(
                    modelData, 
                    recordUsageFolderPath, 
                    groups, 
                    selectedModuleIds, 
                    errorModelFiles,
                    excludeFromCommitForNewEntries
                )
            }
            
            projectService.log("Completed processing ${allModels.size} data models for recordUsage: $recordUsage")
            return true
            
        } catch (e: Exception) {
            // getDataModelPagingList has already reported a failed page, so it is not shown again.
            // The level's folder goes into errorModelFiles so the reload does not report success.
            projectService.handleApiError(e, noShowMessage = true)
            errorModelFiles.add(File(recordUsageFolderPath).name)
            return false
        }
    }
    
    /**
     * Processes an individual model element by validating its properties,
     * creating necessary folders, and writing the associated content to files.
     */
    suspend fun processModelElement(
        element: DataModelElementVO,
        recordUsageFolderPath: String,
        groups: List<GroupConfigurationItem>,
        selectedModuleIds: List<ModuleInfo>,
        errorModelFiles: MutableList<String>,
        excludeFromCommitForNewEntries: Boolean = false
    ) {
        try {
            // Get basic properties
            element.id ?: return
            // Elements missing Id or Name are skipped silently and are not counted as errors.
            val name = element.name ?: return
            val groupId = element.groupId
            val moduleId = element.moduleId
            val content = element.content ?: ""
            val sourceCode = element.sourceCode ?: ""

            // Empty content is still written, so the files exist even when the server sends
            // nothing.
            if (content.isEmpty()) {
                projectService.log("Warning: Data Model $name returned empty content; writing empty JSON file.")
            }

            if (sourceCode.isEmpty()) {
                projectService.log("Warning: Data Model $name returned empty source code; writing empty Groovy file.")
            }

            // Skip if model doesn't match selected modules
            if (selectedModuleIds.isNotEmpty() && moduleId != null) {
                // No selected modules, or a model without a ModuleId, means the model is kept.
                val selectedModule = selectedModuleIds.find { it.moduleId == moduleId }
                if (selectedModule == null) {
                    return
                }
            }

            // Find matching group
            val matchingGroup = groups.find { it.groupId == groupId }
            // A null GroupId matches a group whose groupId is also null. Models with no matching
            // group are skipped without being added to errorModelFiles.
            if (matchingGroup == null) {
                println("No matching group found for GroupId: $groupId")
                return
            }
            
            val groupCode = matchingGroup.code
            
            // Create directory structure: recordUsageFolderPath/groupCode/model/{modelName}
            val groupFolderPath = Paths.get(recordUsageFolderPath, groupCode).toString()
            val modelFolderPath = Paths.get(groupFolderPath, "model").toString()
            
            // Remove whitespace from model name for folder name
            val modelFolderName = name.replace("\\s+".toRegex(), "")
            // Only the folder name has its whitespace removed. The file names keep it, so "My
            // Model" gives MyModel/My Model.json and MyModel/My Model.groovy.
            val modelSpecificFolderPath = Paths.get(modelFolderPath, modelFolderName).toString()
            
            // File paths
            val jsonFileName = "${name}.json"
            val groovyFileName = "${name}.groovy"
            val jsonFilePath = Paths.get(modelSpecificFolderPath, jsonFileName).toString()
            val groovyFilePath = Paths.get(modelSpecificFolderPath, groovyFileName).toString()

            // Keep model folder and files inside the group's model folder
            requireWithin(modelFolderPath, modelSpecificFolderPath)
            // These checks run before any folder is created. A name such as "../x" throws here,
            // the outer catch records it in errorModelFiles, and nothing is written.
            requireWithin(modelFolderPath, jsonFilePath)
            requireWithin(modelFolderPath, groovyFilePath)
            
            // Create directories
            FileUtils.createDirectoryIfNotExists(groupFolderPath)
            FileUtils.createDirectoryIfNotExists(modelFolderPath)
            FileUtils.createDirectoryIfNotExists(modelSpecificFolderPath)
            
            // Write files using FileUtils
            FileUtils.writeToFile(jsonFilePath, content)
            FileUtils.writeToFile(groovyFilePath, sourceCode)

            // Update base MD5 directly for the Data Model groovy file
            try {
                // A failed hash update is only logged. The written files stay in place and the
                // model is not reported as an error.
                val baseHashService = projectService.hashService
                val serverMd5 = element.md5Value
                // The local MD5 is taken from the sourceCode string, the same text just written to
                // the groovy file.
                val localMd5 = HashUtils.calculateMD5(sourceCode)
                val dataModelGroovyFile = File(groovyFilePath)
                baseHashService.updateBaseHashes(
                    dataModelGroovyFile,
                    serverMd5,
                    localMd5,
                    "model",
                    excludeFromCommit = excludeFromCommitForNewEntries,
                    recordUsage = element.recordUsage
                )
                projectService.log("Updated base MD5s for data model groovy file: $groovyFilePath")
            } catch (e: Exception) {
                projectService.log("Warning: Failed to update base MD5s for data model groovy file: $groovyFilePath - ${e.message}")
            }
            
        } catch (e: Exception) {
            val errorModelName = element.name ?: "unknown-model"
            errorModelFiles.add(errorModelName)
            projectService.log("Error processing data model element: ${e.message}")
        }
    }
    
    // ========== Utility Methods ==========

    private fun requireWithin(baseDir: String, path: String) {
        // normalize() resolves ".." by text only, and Path.startsWith compares whole name
        // components, so "model2" does not count as inside "model". Symbolic links are not
        // resolved.
        val base = Paths.get(baseDir).toAbsolutePath().normalize()
        val target = Paths.get(path).toAbsolutePath().normalize()
        if (!target.startsWith(base)) {
            throw IllegalArgumentException("Path $path is outside of $baseDir")
        }
    }
    
    /**
     * Get Data Model by name
     */
    suspend fun getDataModelByName(
        name: String,
        url: String? = null,
        token: String? = null
    ): DataModelElementVO {
        try {
            val config = projectService.getConfig()
            val targetUrl = url ?: config.testUrl
            val client = projectService.apiClient.createHttpClient(url, token, Environment.TEST)
            val response = client.get(UrlUtils.getDataModelFindByNamePath(targetUrl), mapOf("name" to name))
            return gson.fromJson(response, DataModelElementVO::class.java)
        } catch (e: Exception) {
            projectService.showErrorNotification("Failed to get Data Model by name", e)
            throw e
        }
    }
}
