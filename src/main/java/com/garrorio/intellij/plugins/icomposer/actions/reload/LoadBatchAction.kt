/*
 * Defines an action, with fixed English texts rather than bundle messages, that reloads every
 * batch job through the reload service after setting the command name and logging a start message.
 */
package com.garrorio.intellij.plugins.icomposer.actions.reload

import com.garrorio.intellij.plugins.icomposer.actions.BaseAction
import com.garrorio.intellij.plugins.icomposer.services.IComposerProjectService
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import kotlinx.coroutines.runBlocking

class LoadBatchAction : BaseAction(
    "Load Batch",
    "Load all batch jobs from server",
    null
) {
    override fun getTaskTitle(): String = "Load Batch"

    override fun performAction(project: Project, projectService: IComposerProjectService, indicator: ProgressIndicator) {
        projectService.currentCommandName = "LoadBatch"
        projectService.log("Starting to load all batches...")
        // Blocks until reloadAllBatches returns.
        runBlocking {
            projectService.reloadService.reloadAllBatches()
        }
    }
}
