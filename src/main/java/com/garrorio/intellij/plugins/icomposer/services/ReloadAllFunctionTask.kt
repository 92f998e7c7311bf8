package com.garrorio.intellij.plugins.icomposer.services

import com.garrorio.intellij.plugins.icomposer.models.GroupConfigurationItem
import com.garrorio.intellij.plugins.icomposer.models.ModuleInfo
import com.garrorio.intellij.plugins.icomposer.models.ReloadConflictItem
import java.io.File

/**
 * Task to reload all Function files.
 */
internal class ReloadAllFunctionTask(
    private val reloadService: ReloadService,
    private val folder: ReloadService.FolderInfo,
    private val recordUsagePath: File,
    private val groups: List<GroupConfigurationItem>,
    private val errorFunctionFiles: MutableList<String>,
    private val conflicts: MutableList<ReloadConflictItem>,
    private val modules: List<ModuleInfo>
) {
    /**
     * Same as ReloadAllApiTask but for Function files. folder.id becomes recordUsage, deferConflicts
     * stays true, and excludeFromCommitForNewEntries uses processFunctionData's default instead of being set to
     * true.
     */
    suspend operator fun invoke() {
        reloadService.functionService.processFunctionData(
            recordUsage = folder.id,
            recordUsageFolderPath = recordUsagePath.toString(),
            groups = groups,
            errorFunctionFiles = errorFunctionFiles,
            deferConflicts = true,
            conflicts = conflicts,
            selectedModuleIds = modules
        )
    }
}
