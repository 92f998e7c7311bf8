package com.garrorio.intellij.plugins.icomposer.services

import com.garrorio.intellij.plugins.icomposer.models.ModuleInfo
import com.garrorio.intellij.plugins.icomposer.models.ReloadConflictItem
import java.io.File
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking

class ReloadService(
    val projectService: IComposerProjectService,
    private val apiService: ApiService
) {

    /**
     * Level names missing from this map are dropped by mapNotNull, so they exclude no recordUsage.
     */
    companion object {
        // Level to recordUsage mapping
        private val LEVEL_TO_RECORD_USAGE = mapOf(
            "problem" to 2,
            "product" to 3,
            "policy" to 4,
            "conflict" to 5
        )
    }

    /**
     * Complement Missing Code: Complement code for levels NOT detected in multi-branch
     */
    private suspend fun complementMissingCode(
        detectedLevels: Set<String>,
        rootSrcPath: File,
        folderMapping: Map<String, String>,
        conflicts: List<ReloadConflictItem>,
        modules: List<ModuleInfo>
    ) {
        // An empty set complements nothing; it does not complement all four recordUsages.
        if (detectedLevels.isEmpty()) {
            projectService.log("No levels detected from multi-branch response, skipping complement")
            return
        }

        projectService.log("Starting to complement missing code for detected levels: ${detectedLevels.joinToString()}")

        // Convert detected levels to recordUsages
        val detectedRecordUsages = detectedLevels.mapNotNull { level ->
            LEVEL_TO_RECORD_USAGE[level]
        }.toSet()

        // All possible recordUsages
        val allRecordUsages = setOf(2, 3, 4, 5)

        // Calculate which recordUsages to complement (NOT detected)
        val recordUsagesToComplement = allRecordUsages - detectedRecordUsages

        // For example, detected levels {"product", "policy"} exclude 3 and 4, so 2 and 5 are
        // complemented.
        projectService.log("Detected recordUsages to exclude: ${detectedRecordUsages.joinToString()}")
        projectService.log("RecordUsages to complement: ${recordUsagesToComplement.joinToString()}")

        // Fetched once, outside the per-recordUsage try, so a failure here ends the method before
        // any folder is written.
        val groups = apiService.getAllGroups()

        // Track errors
        val errorApiFiles = mutableListOf<String>()
        val errorFunctionFiles = mutableListOf<String>()
        val errorModelFiles = mutableListOf<String>()

        for (recordUsage in recordUsagesToComplement) {
             // Keys are the recordUsage number as text, such as "2".
             val folderName = folderMapping[recordUsage.toString()]
             // A recordUsage without a folder is skipped and is not added to any error list.
             if (folderName == null) {
                 projectService.log("Warning: No folder mapping for recordUsage $recordUsage, skipping")
                 continue
             }
             try {
                 projectService.log("Complementing code for recordUsage: $recordUsage (folder: $folderName)")

                 // mkdirs also creates any missing parent folders.
                 val recordUsagePath = rootSrcPath.resolve(folderName)
                 if (!recordUsagePath.exists()) {
                     recordUsagePath.mkdirs()
                 }

                 // Call APIs in parallel
                 runBlocking {
                     // awaitAll rethrows the first failure from either call, so the catch below
                     // logs that recordUsage as failed.
                     listOf(
                         async { callApiComplement(recordUsage, recordUsagePath, groups, errorApiFiles, conflicts, modules) },
                         async { callFunctionComplement(recordUsage, recordUsagePath, groups, errorFunctionFiles, conflicts, modules) }
                     ).awaitAll()
                 }

                 projectService.log("Completed complementing code for recordUsage: $recordUsage")
             } catch (e: Exception) {
                 projectService.log("Error complementing code for recordUsage $recordUsage: ${e.message}")
                 errorApiFiles.add("$folderName-complement")
                 errorModelFiles.add("$folderName-complement")
             }
         }

         // Log a summary of any errors
         if (errorApiFiles.isNotEmpty() || errorFunctionFiles.isNotEmpty() || errorModelFiles.isNotEmpty()) {
             // Only non-empty lists appear, joined by "; ".
             val errorMessage = buildString {
                 if (errorApiFiles.isNotEmpty()) {
                     append("API complement errors: ${errorApiFiles.joinToString()}")
                 }
                 if (errorFunctionFiles.isNotEmpty()) {
                     if (isNotEmpty()) append("; ")
                     append("Function complement errors: ${errorFunctionFiles.joinToString()}")
                 }
                 if (errorModelFiles.isNotEmpty()) {
                     if (isNotEmpty()) append("; ")
                     append("Model complement errors: ${errorModelFiles.joinToString()}")
                 }
             }
             projectService.log("Complement completed with errors: $errorMessage")
         } else {
             projectService.log("All complement operations completed successfully")
         }
     }
}
