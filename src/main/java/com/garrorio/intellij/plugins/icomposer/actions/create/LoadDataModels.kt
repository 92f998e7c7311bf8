/*
 * Suspending AddApiDialog extension that returns one module's data models from the project
 * service's data model service.
 */
package com.garrorio.intellij.plugins.icomposer.actions.create

import com.garrorio.intellij.plugins.icomposer.services.DataModelService

internal suspend fun AddApiDialog.loadDataModelsForModule(moduleId: Long): List<DataModelService.DataModelElementVO> {
    val dataModelService = projectService.dataModelService
    return dataModelService.getDataModelsByModule(moduleId)
}
