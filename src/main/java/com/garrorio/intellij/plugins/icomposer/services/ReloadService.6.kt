package com.garrorio.intellij.plugins.icomposer.services

import com.garrorio.intellij.plugins.icomposer.models.ModuleInfo
import com.garrorio.intellij.plugins.icomposer.models.ReloadConflictItem
import com.garrorio.intellij.plugins.icomposer.utils.FileUtils
import com.garrorio.intellij.plugins.icomposer.utils.HashUtils
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Collections

/**
 * Pulls groovy code from the multi-branch API into src/bizasset and keeps per-file base hashes so
 * local edits are not silently lost.
 */
class ReloadService(private val projectService: IComposerProjectService) {

    companion object {
        /**
         * Reload record usage level to base MD5 file level mapping
         * Reload Level: 2 -> RecordUsage Level: 1 (Platform)
         * Reload Level: 3 -> RecordUsage Level: 2 (BusinessCore)
         * Reload Level: 4 -> RecordUsage Level: 3 (BusinessRegion)
         * Reload Level: 5 -> RecordUsage Level: 4 (Tenant)
         */
        private val LEVEL_TO_RECORD_USAGE = mapOf(
            "2" to 1,
            "3" to 2,
            "4" to 3,
            "5" to 4
        )
    }

    /**
     * Reload all code from multi-branch API (with modules filter)
     * Uses getFileContent directly for each icmpGroup.
     *
     * Directory structure:
     * src/bizasset/
     * - {level}/
     *   - {groupCode}/
     *     - function/
     *       - {fileName}/
     *         - {fileName}.groovy
     *     - api/
     *       - {fileName}/
     *         - {fileName}.groovy
     *
     * File naming rules:
     * - function: groovy-function -> function/
     * - api: groovy-restful -> api/
     */
    private suspend fun reloadAllCodeWithMultiBranch(modules: List<ModuleInfo>) {
        // basePath can be null, in which case there is no directory to write into and nothing is
        // reloaded.
        val projectDir = projectService.project.basePath
        if (projectDir == null) {
            projectService.showErrorNotification("No project directory found")
            return
        }

        try {
            val multiBranchService = projectService.getMultiBranchApiService()
            val gitAddress = projectService.getGitAddress()
            val branchName = projectService.getBranchName()

            // Collect detected levels for complementing missing code
            val detectedLevels = mutableSetOf<String>()
            // Shared list of conflicts to be shown after reload finishes
            val conflicts = Collections.synchronizedList(mutableListOf<ReloadConflictItem>())

            // Get the root src directory
            val rootSrcPath = Paths.get(projectDir, "src", "bizasset").toFile()
            if (!rootSrcPath.exists()) {
                rootSrcPath.mkdirs()
                projectService.log("Created src directory: ${rootSrcPath.absolutePath}")
            }

            // Initialize the ignore file
            initIgnore(projectDir)

            // Level to folder mapping (hardcoded)
            val levelMapping = mapOf("2" to "Platform", "3" to "BusinessCore", "4" to "BusinessRegion", "5" to "Tenant")

            // Create all required folders upfront (hardcoded levels)
            for (folderName in levelMapping.values) {
                val folderPath = rootSrcPath.resolve(folderName)
                if (!folderPath.exists()) {
                    folderPath.mkdirs()
                }
                // Logged for every level folder, including ones that already existed.
                projectService.log("Created folder: ${folderPath.absolutePath}")
            }

            // Process each icmpGroup using getFileContent directly
            val icmpGroups = listOf("groovy-function", "groovy-restful")

            for (icmpGroup in icmpGroups) {
                try {
                    projectService.log("Processing icmpGroup: $icmpGroup")

                    // Get file name list for this icmpGroup
                    val fileList = multiBranchService.getFileNameList(gitAddress, branchName, icmpGroup)

                    if (fileList.isEmpty()) {
                        projectService.log("No files found for icmpGroup: $icmpGroup")
                        continue
                    }

                    projectService.log("Found ${fileList.size} files in icmpGroup $icmpGroup")

                    // Get file content directly
                    val baseResponses = multiBranchService.getFileContent(gitAddress, branchName, icmpGroup, fileList)

                    if (baseResponses.isEmpty()) {
                        projectService.log("No content retrieved for icmpGroup: $icmpGroup")
                        continue
                    }

                    // Get the first response
                    val baseResponse = baseResponses.firstOrNull()
                    if (baseResponse == null) {
                        projectService.log("No group response found for icmpGroup: $icmpGroup")
                        continue
                    }

                    val sourceCodes = baseResponse.sourceCodeList ?: emptyList()
                    if (sourceCodes.isEmpty()) {
                        projectService.log("No source code list found for icmpGroup: $icmpGroup")
                        continue
                    }

                    // Get level from baseResponse (in GroupResponse, not in each source code)
                    val level = baseResponse.level

                    // An empty level is not recorded for complementing, but its files are still
                    // saved under rootSrcPath.
                    if (level.isNotEmpty()) {
                        detectedLevels.add(level)
                        projectService.log("Detected Level: $level for icmpGroup: $icmpGroup")
                    }

                    // Save files directly (with hash conflict detection)
                    for (sourceCode in sourceCodes) {
                        val fileName = sourceCode.name
                        val content = sourceCode.content
                        val groupCode = sourceCode.groupCode
                        val moduleId = sourceCode.moduleId

                        // Filter by selected modules if modules list is not empty
                        if (modules.isNotEmpty()) {
                            val isInSelectedModules = modules.any { it.moduleId == moduleId }
                            if (!isInSelectedModules) {
                                projectService.log("Skipping file $fileName - not in selected modules (moduleId: $moduleId)")
                                continue
                            }
                        }

                        // Determine file type from icmpGroup
                        val fileType = when (icmpGroup) {
                            "groovy-function" -> "function"
                            "groovy-restful" -> "api"
                            else -> {
                                projectService.log("Warning: Unknown icmpGroup: $icmpGroup")
                                // icmpGroups holds only the two matched values, so this branch is
                                // not taken with the list above; it would skip just this source
                                // code.
                                continue
                            }
                        }

                        // Hierarchical folder structure: src/bizasset/{level}/{groupCode}/{fileType}/{fileName}/{fileName}.groovy
                        val recordUsagePath = rootSrcPath.resolve(level)
                        // levelPath is the {groupCode} directory and groupCodePath the {fileType}
                        // directory; for level "3", groupCode "g", type "api", fileName "x" the
                        // file is src/bizasset/3/g/api/x/x.groovy.
                        val levelPath = recordUsagePath.resolve(groupCode).toString()
                        val groupCodePath = recordUsagePath.resolve(groupCode).resolve(fileType).toString()
                        val fileNameDirPath = recordUsagePath.resolve(groupCode).resolve(fileType).resolve(fileName).toString()
                        val filePath = Paths.get(fileNameDirPath, "$fileName.groovy")
                        // level, groupCode and fileName come from the server; a value such as ".."
                        // could otherwise resolve above src/bizasset, so the path is checked after
                        // normalising.
                        if (!isInsideDirectory(rootSrcPath, filePath)) {
                            projectService.log("Skipping file $fileName - path outside src/bizasset: $filePath")
                            continue
                        }

                        // Conflict detection using hash service
                        var skipWrite = false
                        try {
                            val localFile = File(filePath.toString())
                            val projectRoot = Paths.get(projectDir)

                            // Relative path: src/bizasset/{level}/{group}/{type}/{file}/{file}.groovy
                            val relativePath = projectRoot.relativize(filePath).toString().replace(File.separatorChar, '/')

                            // Load stored info for this path
                            val storedMap = projectService.getHashService().loadFullHashSnapshotForRelativePath(relativePath)
                            val entry = storedMap[relativePath]

                            val serverCurrentMd5 = sourceCode.md5Value

                            // Three-way decision on stored hashes: a missing local file is
                            // created, an existing file with no stored entry is overwritten by the
                            // server copy, otherwise local and server changes are each judged
                            // against their recorded base.
                            val action = when {
                                !localFile.exists() -> "create"
                                entry == null -> "overwrite"
                                else -> {
                                    // Prefer serverBaseHash over localBaseHash, use localBaseHash as fallback
                                    val serverBaseFallback = entry.localBaseHash
                                    // When no server base was recorded, the local base stands in,
                                    // so an entry with only localBaseHash still yields a three-way
                                    // decision.
                                    val baseMd5ForCompare = entry.serverBaseHash ?: serverBaseFallback

                                    // Local change is judged from the stored localCurrentHash, not
                                    // by re-hashing the file on disk here.
                                    val localModified = !HashUtils.compareHashes(entry.localCurrentHash, entry.localBaseHash)
                                    val serverModified = !HashUtils.compareHashes(serverCurrentMd5, baseMd5ForCompare)

                                    when {
                                        !localModified && !serverModified -> "skip"
                                        !localModified && serverModified -> "update"
                                        localModified && !serverModified -> "keep_local"
                                        else -> "conflict"
                                    }
                                }
                            }

                            when (action) {
                                "conflict" -> {
                                    // Defer conflict handling until after all files are processed
                                    try {
                                        // An unmapped level is reported as record usage 0 in the
                                        // conflict item, while the baseline update below gets null
                                        // instead.
                                        val recordUsage = LEVEL_TO_RECORD_USAGE[level] ?: 0
                                        val lb = entry?.localBaseHash
                                        val sb = entry?.serverBaseHash
                                        val lc = entry?.localCurrentHash
                                        conflicts.add(
                                            ReloadConflictItem(
                                            relativePath = relativePath,
                                            absolutePath = localFile.absolutePath,
                                            fileType = fileType,
                                            recordName = fileName,
                                            groupCode = groupCode,
                                            recordUsage = recordUsage,
                                            md5Value = serverCurrentMd5,
                                            serverBaseMd5 = sb,
                                            localBaseMd5 = lb,
                                            localCurrentMd5 = lc,
                                            content = content
                                        )
                                        )
                                        projectService.log("Deferred conflicted file for review: $relativePath")
                                    } catch (e: Exception) {
                                        projectService.log("Failed to defer conflict for $relativePath: ${e.message}")
                                    }
                                    // Set even when deferring the conflict failed, so a
                                    // conflicting local file is never overwritten in this pass.
                                    skipWrite = true
                                }
                                "skip" -> {
                                    projectService.log("Skipping unchanged file: $relativePath")
                                    skipWrite = true
                                }
                                "keep_local" -> {
                                    projectService.log("Keeping local changes: $relativePath")
                                    skipWrite = true
                                }
                                "update", "create", "overwrite" -> {
                                    projectService.log("Updating file from server: $relativePath")
                                }
                            }

                        } catch (e: Exception) {
                            // If detection throws, skipWrite is still false, so the server content
                            // is written over the local file.
                            projectService.log("Warning: Failed to detect conflict for $filePath: ${e.message}")
                        }

                        if (!skipWrite) {
                            FileUtils.createDirectoryIfNotExists(levelPath)
                            FileUtils.createDirectoryIfNotExists(groupCodePath)
                            FileUtils.createDirectoryIfNotExists(fileNameDirPath)
                            Files.writeString(filePath, content)
                            // Update base MD5 records for this file
                            try {
                                val hashMd5 = sourceCode.md5Value
                                val md5fileType = when (fileType) {
                                    "api" -> "api"
                                    "function" -> "function"
                                    else -> null
                                }

                                val recordUsage = LEVEL_TO_RECORD_USAGE[level]

                                // Write updated baseline to local .bizasset files and verify the local hash
                                val localMd5 = projectService.getHashService().updateBaseHashesFromDisk(File(filePath.toString()), hashMd5, md5fileType, groupCode = null, recordUsage = recordUsage)
                                // A null localMd5 skips verification; a mismatch is only logged
                                // and the written file stays in place.
                                if (localMd5 != null && !HashUtils.compareHashes(hashMd5, localMd5)) {
                                    projectService.log("BizAsset load baseline hash mismatch after write: path=$filePath, serverMd5=$hashMd5, localMd5=$localMd5")
                                }

                                projectService.log("Updated base MD5s for file: $filePath")
                            } catch (e: Exception) {
                                projectService.log("Warning: Failed to update base MD5s for file: $filePath - ${e.message}")
                            }
                        }
                        // Logged even when the write was skipped by the conflict check.
                        projectService.log("Saved file: $fileName.groovy in $level/$groupCode/$fileType/$fileName/")
                    }

                } catch (e: Exception) {
                    projectService.log("Error processing icmpGroup $icmpGroup: ${e.message}")
                    projectService.showErrorNotification("Failed to process icmpGroup $icmpGroup: ${e.message}", e)
                }
            }

            // After reloading all files, complement missing code
            try {
                // Runs after both groups so detectedLevels is complete; a failure here is only
                // logged and the reload still finishes.
                complementMissingCode(detectedLevels, rootSrcPath, levelMapping, conflicts, modules)
            } catch (e: Exception) {
                projectService.log("Warning: Failed to complement missing code - ${e.message}")
            }

            // Refresh VFS
            ApplicationManager.getApplication().invokeLater {
                val virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(rootSrcPath)
                virtualFile?.refresh(false, true)
            }

            // If there are conflicts, show them to the user before finishing
            if (conflicts.isNotEmpty()) {
                handleReloadConflicts(conflicts)
            } else {
                projectService.showNotification("All code reloaded successfully from multi-branch")
            }

        } catch (e: Exception) {
            projectService.showErrorNotification("Failed to reload all code from multi-branch: ${e.message}", e)
        }
    }

    /**
     * Path.startsWith compares whole name elements, so "/p/src/bizasset2" is not inside
     * "/p/src/bizasset". Both sides are made absolute and normalised first so "." and ".."
     * segments cannot slip past.
     */
    private fun isInsideDirectory(baseDir: File, target: Path): Boolean {
        val basePath = baseDir.toPath().toAbsolutePath().normalize()
        return target.toAbsolutePath().normalize().startsWith(basePath)
    }

}
