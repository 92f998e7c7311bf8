/*
 * Defines an action that records the command name, logs a start message and then runs the metadata
 * service's edit of the current file's metadata, blocking until that suspend call completes.
 */
package com.garrorio.intellij.plugins.icomposer.actions.push

import com.garrorio.intellij.plugins.icomposer.IComposerBundle
import com.garrorio.intellij.plugins.icomposer.actions.BaseAction
import com.garrorio.intellij.plugins.icomposer.services.IComposerProjectService
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import kotlinx.coroutines.runBlocking

/**
 * Action to update metadata for the currently open file (edit mode).
 */
class UpdateMetadataAction : BaseAction(
    IComposerBundle.message("icomposer.action.update.metadata"),
    IComposerBundle.message("icomposer.action.update.metadata"),
    null
) {
    override fun getTaskTitle(): String = IComposerBundle.message("icomposer.action.update.metadata")

    override fun performAction(project: Project, projectService: IComposerProjectService, indicator: ProgressIndicator) {
        // Set before logging and before the service call, so the name is in place for the whole
        // run of this method.
        projectService.currentCommandName = "UpdateMetadata"
        projectService.log("Updating metadata for current file (edit mode)...")
        val metadataService = projectService.metadataService
        runBlocking {
            metadataService.editCurrentMetadata()
        }
    }
}
