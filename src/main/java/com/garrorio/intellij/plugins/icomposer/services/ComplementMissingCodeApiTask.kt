package com.garrorio.intellij.plugins.icomposer.services

import com.garrorio.intellij.plugins.icomposer.models.GroupConfigurationItem
import com.garrorio.intellij.plugins.icomposer.models.ModuleInfo
import com.garrorio.intellij.plugins.icomposer.models.ReloadConflictItem
import java.io.File

/**
 * Task to complement missing API code.
 */
internal class ComplementMissingCodeApiTask(
    private val reloadService: ReloadService,
    private val recordUsage: Int,
    private val recordUsagePath: File,
    private val groups: List<GroupConfigurationItem>,
    private val errorApiFiles: MutableList<String>,
    private val conflicts: MutableList<ReloadConflictItem>,
    private val modules: List<ModuleInfo>
) {
    /**
     * Differs from ReloadAllApiTask in two ways: recordUsage is supplied directly by the caller
     * instead of taken from a folder id, and excludeFromCommitForNewEntries is set explicitly rather than left at
     * its default.
     */
    suspend operator fun invoke() {
        reloadService.apiService.processApiData(
            recordUsage = recordUsage,
            recordUsageFolderPath = recordUsagePath.toString(),
            groups = groups,
            errorApiFiles = errorApiFiles,
            deferConflicts = true,
            conflicts = conflicts,
            selectedModuleIds = modules,
            excludeFromCommitForNewEntries = true
        )
    }
}
