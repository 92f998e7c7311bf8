/*
 * Runs opening the Help Center as a BaseAction task whose title comes from the bundle.
 * performAction stores the command name on the shared project service and logs the step. It then
 * hands off to the push service. runBlocking holds the current thread until openHelpCenter
 * completes.
 */
package com.garrorio.intellij.plugins.icomposer.actions.help

import com.garrorio.intellij.plugins.icomposer.IComposerBundle
import com.garrorio.intellij.plugins.icomposer.actions.BaseAction
import com.garrorio.intellij.plugins.icomposer.services.IComposerProjectService
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import kotlinx.coroutines.runBlocking

/**
 * Action for opening the Help Center.
 */
class OpenHelpCenterAction : BaseAction(
    IComposerBundle.message("icomposer.action.open.help.center"),
    IComposerBundle.message("icomposer.action.open.help.center"),
    null
) {
    override fun getTaskTitle() = IComposerBundle.message("icomposer.action.open.help.center")

    override fun performAction(project: Project, projectService: IComposerProjectService, indicator: ProgressIndicator) {
        val pushService = projectService.pushService
        // The command name is set on the shared project service before the log line and the push
        // call.
        projectService.currentCommandName = "OpenHelpCenter"
        projectService.log("Opening Help Center...")
        runBlocking {
            pushService.openHelpCenter()
        }
    }
}
