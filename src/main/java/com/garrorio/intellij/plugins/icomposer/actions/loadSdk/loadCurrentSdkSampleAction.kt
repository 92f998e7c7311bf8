/*
 * Loads the current SDK sample together with its client when the action runs. Like
 * loadAllSDKClientAction, it records a command name on the project service, logs, and then blocks
 * on loadSdkService.
 */
package com.garrorio.intellij.plugins.icomposer.actions.loadSdk

import com.garrorio.intellij.plugins.icomposer.IComposerBundle
import com.garrorio.intellij.plugins.icomposer.actions.BaseAction
import com.garrorio.intellij.plugins.icomposer.services.IComposerProjectService
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import kotlinx.coroutines.runBlocking

class loadCurrentSdkSampleAction : BaseAction(
    IComposerBundle.message("icomposer.action.load.current.sdk.sample"),
    IComposerBundle.message("icomposer.action.load.current.sdk.sample"),
    null) {
    /**
     * Returns the same bundle text that is passed twice to the constructor.
     */
    override fun getTaskTitle(): String {
        return IComposerBundle.message("icomposer.action.load.current.sdk.sample")
    }

    override fun performAction(project: Project, projectService: IComposerProjectService, indicator: ProgressIndicator) {
        val loadSdkService =
            projectService.loadSdkService
        projectService.currentCommandName = "LoadCurrentSdkSample"
        projectService.log("Loading current sdk sample...")
        // runBlocking waits for the suspending loadCurrentSdkSampleAndClient, so performAction
        // returns only after it completes.
        runBlocking {
            loadSdkService.loadCurrentSdkSampleAndClient()
        }
    }
}
