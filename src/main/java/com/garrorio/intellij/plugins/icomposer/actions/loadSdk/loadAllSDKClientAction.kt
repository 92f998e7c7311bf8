/*
 * Loads the SDK client when the action runs. performAction sets a command name on the shared
 * project service, logs a line, and then hands the work to loadSdkService.
 */
package com.garrorio.intellij.plugins.icomposer.actions.loadSdk

import com.garrorio.intellij.plugins.icomposer.IComposerBundle
import com.garrorio.intellij.plugins.icomposer.actions.BaseAction
import com.garrorio.intellij.plugins.icomposer.services.IComposerProjectService
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import kotlinx.coroutines.runBlocking

class loadAllSDKClientAction : BaseAction(
    IComposerBundle.message("icomposer.action.load.all.sdk.client"),
    IComposerBundle.message("icomposer.action.load.all.sdk.client"),
    null) {

    override fun getTaskTitle(): String {
        return IComposerBundle.message("icomposer.action.load.all.sdk.client")
    }

    override fun performAction(project: Project, projectService: IComposerProjectService, indicator: ProgressIndicator) {
        val loadSdkService =
            projectService.loadSdkService
        // The name is set before the log call and the load, so the service holds it while both
        // run.
        projectService.currentCommandName = "LoadAllSDKClient"
        projectService.log("Loading sdk client...")
        // runBlocking holds the calling thread until the suspending loadSdkClient returns, so
        // performAction does not finish before loading does.
        runBlocking {
            loadSdkService.loadSdkClient()
        }
    }
}
