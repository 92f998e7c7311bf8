/*
 * Runs a full reload of model files by passing folder.id as recordUsage, the path as a string,
 * groups, modules and the caller's errorModelFiles list to dataModelService.processModelData.
 */
package com.garrorio.intellij.plugins.icomposer.services

import com.garrorio.intellij.plugins.icomposer.models.GroupConfigurationItem
import com.garrorio.intellij.plugins.icomposer.models.ModuleInfo
import java.io.File

/**
 * Task to reload all Model files.
 */
internal class ReloadAllModelTask(
    private val reloadService: ReloadService,
    private val folder: ReloadService.FolderInfo,
    private val recordUsagePath: File,
    private val groups: List<GroupConfigurationItem>,
    private val errorModelFiles: MutableList<String>,
    private val modules: List<ModuleInfo>
) {
    suspend operator fun invoke() {
        // Unlike the API and Function reload tasks, no conflicts list or deferConflicts flag is
        // passed here.
        reloadService.dataModelService.processModelData(
            recordUsage = folder.id,
            recordUsageFolderPath = recordUsagePath.toString(),
            groups = groups,
            errorModelFiles = errorModelFiles,
            selectedModuleIds = modules
        )
    }
}
