/*
 * Defines an action whose background work tags the project service with the command name
 * "LoadDoc", logs a start message, and then waits until the doc service finishes loading
 * documentation.
 */
package com.garrorio.intellij.plugins.icomposer.actions.reload

import com.garrorio.intellij.plugins.icomposer.IComposerBundle
import com.garrorio.intellij.plugins.icomposer.actions.BaseAction
import com.garrorio.intellij.plugins.icomposer.services.IComposerProjectService
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import kotlinx.coroutines.runBlocking

/**
 * Action to load documentation.
 */
class LoadDocAction : BaseAction(
    IComposerBundle.message("icomposer.action.load.doc"),
    IComposerBundle.message("icomposer.action.load.doc"),
    null
) {

    override fun getTaskTitle(): String = IComposerBundle.message("icomposer.action.load.doc")

    override fun performAction(project: Project, projectService: IComposerProjectService, indicator: ProgressIndicator) {
        val docService = projectService.docService

        projectService.currentCommandName = "LoadDoc"
        projectService.log("Loading documentation...")

        // runBlocking makes performAction wait for the suspend loadDoc call, so it returns only
        // after loading ends or throws.
        runBlocking {
            docService.loadDoc()
        }
    }
}
