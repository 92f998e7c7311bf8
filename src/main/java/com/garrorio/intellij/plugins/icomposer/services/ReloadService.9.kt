package com.garrorio.intellij.plugins.icomposer.services

import com.garrorio.intellij.plugins.icomposer.diff.SmartDiffHandler
import com.garrorio.intellij.plugins.icomposer.models.GroupConfigurationItem
import com.garrorio.intellij.plugins.icomposer.utils.HashUtils
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

class ReloadService(project: Project) {

    private val projectService = project.getService(IComposerProjectService::class.java)
    private val functionService = project.getService(FunctionService::class.java)

    /**
     * Complements Function data for a recordUsage
     */
    private suspend fun complementFunctionData(
        recordUsageId: Int,
        recordUsageFolderPath: String,
        groups: List<GroupConfigurationItem>,
        alreadyProcessedFiles: Set<String>,
        fileHashes: MutableMap<String, String>,
        errorFiles: MutableList<String>
    ) {
        try {
            projectService.log("Complementing Function data for recordUsage: $recordUsageId")
            val functionsResponse = functionService.getFunctionCodeByRecordUsage(recordUsageId)
            
            // A null or empty page writes nothing and is not treated as an error.
            if (functionsResponse == null || functionsResponse.elementsInCurrentPage.isEmpty()) {
                projectService.log("No Function data found for recordUsage: $recordUsageId")
                return
            }
            
            projectService.log("Found ${functionsResponse.elementsInCurrentPage.size} Functions for recordUsage: $recordUsageId")
            
            // Process each Function
            for (function in functionsResponse.elementsInCurrentPage) {
                try {
                    val functionName = function.name
                    val functionGroupId = function.groupId
                    val content = function.content
                    
                    // Check if this function was already processed from multi-branch data
                    val functionKey = "$functionName|groovy-function"
                    if (alreadyProcessedFiles.contains(functionKey)) {
                        projectService.log("Skipping Function $functionName - already processed from multi-branch")
                        continue
                    }
                    
                    // Find matching group
                    val group = groups.find { it.groupId == functionGroupId }
                    // A function whose groupId matches no group is skipped without counting as an
                    // error.
                    if (group == null) {
                        projectService.log("No matching group found for GroupId: $functionGroupId, skipping Function: $functionName")
                        continue
                    }
                    
                    val groupFolderName = group.code
                    
                    // Create folder structure
                    val recordUsageBasePath = Paths.get(recordUsageFolderPath)
                    val groupFolderPath = Paths.get(recordUsageFolderPath, groupFolderName)
                    val functionFolderPath = groupFolderPath.resolve("function")
                    val functionSubFolderPath = functionFolderPath.resolve(functionName)
                    val functionFileName = "$functionName.groovy"
                    val functionFilePath = functionSubFolderPath.resolve(functionFileName)
                    // The group code and function name come from the response, so a value holding
                    // ".." or an absolute path could resolve outside these folders. Each check
                    // throws before any folder or file is created, and the function then lands in
                    // errorFiles.
                    requireWithin(recordUsageBasePath, groupFolderPath)
                    requireWithin(functionFolderPath, functionSubFolderPath)
                    requireWithin(functionFolderPath, functionFilePath)
                    
                    groupFolderPath.toFile().mkdirs()
                    functionFolderPath.toFile().mkdirs()
                    
                    // Create subfolder with function name
                    functionSubFolderPath.toFile().mkdirs()
                    
                    // Write Function code to file
                    Files.writeString(functionFilePath, content)
                    
                    // Calculate and store MD5 hash for complemented Function file
                    try {
                        // With a null basePath the root is an empty path. Any failure here only
                        // logs a warning: the file stays written but gets no hash entry.
                        val projectRoot = Paths.get(projectService.project.basePath ?: "")
                        // Separators are forced to '/' so keys look the same on every OS, e.g.
                        // "ru/G1/function/calc/calc.groovy".
                        val relativeFilePath = projectRoot.relativize(functionFilePath).toString().replace(File.separatorChar, '/')
                        // Hashes the content string, not the bytes read back from disk.
                        val fileHash = HashUtils.calculateMD5(content)
                        fileHashes[relativeFilePath] = fileHash
                        projectService.log("Complemented Function file: $relativeFilePath -> ${fileHash.take(8)}...")
                    } catch (e: Exception) {
                        projectService.log("Warning: Failed to calculate hash for complemented Function file: $functionFileName - ${e.message}")
                    }
                    
                } catch (e: Exception) {
                    // A failing function is recorded and the loop continues with the next one.
                    errorFiles.add(function.name)
                    projectService.log("Error processing complemented Function element: ${function.name} - ${e.message}")
                }
            }
            
        } catch (e: Exception) {
            // Failures outside the per-function loop, such as the fetch, are logged and still
            // rethrown to the caller.
            projectService.log("Error complementing Function data for recordUsage $recordUsageId: ${e.message}")
            throw e
        }
    }
    
    /**
     * Both paths are made absolute and normalized before comparing. startsWith matches whole path
     * elements, so "/a/bc" is not within "/a/b". A target equal to base passes.
     */
    private fun requireWithin(base: Path, target: Path) {
        val normalizedBase = base.toAbsolutePath().normalize()
        val normalizedTarget = target.toAbsolutePath().normalize()
        if (!normalizedTarget.startsWith(normalizedBase)) {
            throw IllegalArgumentException("Path is outside of folder $base: $target")
        }
    }

    private fun handleDiffChoice(
        onProceed: () -> Unit,
        choice: SmartDiffHandler.DiffChoice,
        @Suppress("UNUSED_PARAMETER") content: String
    ) {
        // Only USE_REMOTE runs onProceed. The other choices just notify.
        when (choice) {
            SmartDiffHandler.DiffChoice.USE_LOCAL -> {
                projectService.showNotification("Kept local version - no changes made")
            }
            SmartDiffHandler.DiffChoice.USE_REMOTE -> {
                onProceed()
            }
            SmartDiffHandler.DiffChoice.CANCEL -> {
                projectService.showNotification("Reload cancelled by user")
            }
        }
    }

    // Data classes
    data class FolderInfo(val name: String, val id: Int)
    data class ProcessedFileInfo(val name: String, val type: String, val recordUsage: Int)
    private data class FileInfo(
        val currentFile: VirtualFile,
        val filePath: Path,
        val fileName: String,
        val localContent: String,
        val parentFolderPath: String
    )

    companion object
}
