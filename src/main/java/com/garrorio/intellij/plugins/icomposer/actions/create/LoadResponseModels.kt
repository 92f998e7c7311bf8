/*
 * Suspending AddApiDialog extension for response models, using the same getDataModelsByModule
 * lookup as data models.
 */
package com.garrorio.intellij.plugins.icomposer.actions.create

import com.garrorio.intellij.plugins.icomposer.services.DataModelService

internal suspend fun AddApiDialog.loadResponseModelsForModule(moduleId: Long): List<DataModelService.DataModelElementVO> {
    val dataModelService = projectService.dataModelService
    return dataModelService.getDataModelsByModule(moduleId)
}
