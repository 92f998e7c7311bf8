package com.garrorio.intellij.plugins.icomposer.services

import com.garrorio.intellij.plugins.icomposer.models.GroupConfigurationItem
import com.garrorio.intellij.plugins.icomposer.models.ModuleInfo
import com.garrorio.intellij.plugins.icomposer.models.ReloadConflictItem
import java.io.File

/**
 * Task to complement missing Function code.
 */
internal class ComplementMissingCodeFunctionTask(
    private val reloadService: ReloadService,
    private val recordUsage: Int,
    private val recordUsagePath: File,
    private val groups: List<GroupConfigurationItem>,
    private val errorFunctionFiles: MutableList<String>,
    private val conflicts: MutableList<ReloadConflictItem>,
    private val modules: List<ModuleInfo>
) {
    /**
     * Function counterpart of ComplementMissingCodeApiTask, with errorFunctionFiles in place of
     * the API error list. Unlike ReloadAllFunctionTask, recordUsage comes from the caller and
     * excludeFromCommitForNewEntries is set to true.
     */
    suspend operator fun invoke() {
        reloadService.functionService.processFunctionData(
            recordUsage = recordUsage,
            recordUsageFolderPath = recordUsagePath.toString(),
            groups = groups,
            errorFunctionFiles = errorFunctionFiles,
            deferConflicts = true,
            conflicts = conflicts,
            selectedModuleIds = modules,
            excludeFromCommitForNewEntries = true
        )
    }
}
