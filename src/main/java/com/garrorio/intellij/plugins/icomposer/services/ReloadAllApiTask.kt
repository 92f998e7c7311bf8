package com.garrorio.intellij.plugins.icomposer.services

import com.garrorio.intellij.plugins.icomposer.models.GroupConfigurationItem
import com.garrorio.intellij.plugins.icomposer.models.ModuleInfo
import com.garrorio.intellij.plugins.icomposer.models.ReloadConflictItem
import java.io.File

/**
 * Task to reload all API files.
 */
internal class ReloadAllApiTask(
    private val reloadService: ReloadService,
    private val folder: ReloadService.FolderInfo,
    private val recordUsagePath: File,
    private val groups: List<GroupConfigurationItem>,
    private val errorApiFiles: MutableList<String>,
    private val conflicts: MutableList<ReloadConflictItem>,
    private val modules: List<ModuleInfo>
) {
    /**
     * The folder's id serves as recordUsage. deferConflicts is true even for a full reload.
     * excludeFromCommitForNewEntries is not passed, so processApiData uses its default, unlike
     * ComplementMissingCodeApiTask.
     */
    suspend operator fun invoke() {
        reloadService.apiService.processApiData(
            recordUsage = folder.id,
            recordUsageFolderPath = recordUsagePath.toString(),
            groups = groups,
            errorApiFiles = errorApiFiles,
            deferConflicts = true,
            conflicts = conflicts,
            selectedModuleIds = modules
        )
    }
}
