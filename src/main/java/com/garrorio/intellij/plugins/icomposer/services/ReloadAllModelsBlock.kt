/*
 * Reloads models for all folders at once, starting one child coroutine per folder and suspending
 * until each finishes; every child shares the same groups, modules and errorModelFiles list.
 */
package com.garrorio.intellij.plugins.icomposer.services

import com.garrorio.intellij.plugins.icomposer.models.GroupConfigurationItem
import com.garrorio.intellij.plugins.icomposer.models.ModuleInfo

import java.io.File

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

suspend fun ReloadService.reloadAllModelsBlock(
    folders: List<ReloadService.FolderInfo>,
    rootSrcPath: File?,
    groups: List<GroupConfigurationItem>,
    errorModelFiles: MutableList<String>,
    modules: List<ModuleInfo>
) = coroutineScope {
    // Cancellation escaping any child cancels its siblings within coroutineScope.
    folders.map { folder ->
        async {
            reloadFolderModelsBlock(rootSrcPath, folder, groups, errorModelFiles, modules)
        }
    }.awaitAll()
}
