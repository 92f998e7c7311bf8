/*
 * Loads one folder's models from a subdirectory of rootSrcPath named after the folder, creating it
 * first; failures are logged, listed in errorModelFiles and yield Unit.
 */
package com.garrorio.intellij.plugins.icomposer.services

import com.garrorio.intellij.plugins.icomposer.models.GroupConfigurationItem
import com.garrorio.intellij.plugins.icomposer.models.ModuleInfo

import java.io.File

import kotlinx.coroutines.CancellationException

suspend fun ReloadService.reloadFolderModelsBlock(
    rootSrcPath: File?,
    folder: ReloadService.FolderInfo,
    groups: List<GroupConfigurationItem>,
    errorModelFiles: MutableList<String>,
    modules: List<ModuleInfo>
): Any? =
    try {
        // A null rootSrcPath throws NullPointerException here, which the generic catch turns into
        // a recorded folder failure.
        val recordUsagePath =
            rootSrcPath!!.resolve(folder.name).apply {
                if (!exists()) {
                    mkdirs()
                }
            }
        dataModelService.processModelData(folder.id, recordUsagePath.toString(), groups, errorModelFiles, modules)
    } catch (e: CancellationException) {
        // Rethrown so cancellation reaches the caller instead of being counted as a folder
        // failure.
        throw e
    } catch (e: Exception) {
        errorModelFiles.add(folder.name)
        projectService.log("Failed to load models for ${folder.name}: ${e.message}")
        Unit
    }
