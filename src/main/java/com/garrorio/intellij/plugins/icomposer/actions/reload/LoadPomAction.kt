/*
 * Defines an action that sets the command name "LoadPom", logs progress, and waits while the pom
 * service loads the project POM, with debug logging around the call.
 */
package com.garrorio.intellij.plugins.icomposer.actions.reload

import com.garrorio.intellij.plugins.icomposer.IComposerBundle
import com.garrorio.intellij.plugins.icomposer.actions.BaseAction
import com.garrorio.intellij.plugins.icomposer.services.IComposerProjectService
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import kotlinx.coroutines.runBlocking

/**
 * Action to load the project POM file.
 */
class LoadPomAction : BaseAction(
    IComposerBundle.message("icomposer.action.load.pom"),
    IComposerBundle.message("icomposer.action.load.pom"),
    null
) {

    override fun getTaskTitle(): String = IComposerBundle.message("icomposer.action.load.pom")

    override fun performAction(project: Project, projectService: IComposerProjectService, indicator: ProgressIndicator) {
        val pomService = projectService.pomService

        projectService.currentCommandName = "LoadPom"
        projectService.log("Loading POM...")
        debugLog("Starting to load POM file, project: ${project.name}")

        // runBlocking makes performAction wait for the suspend loadPom call to finish.
        runBlocking {
            try {
                debugLog("Calling pomService.loadPom()")
                pomService.loadPom()
                debugLog("POM file loaded successfully")
            } catch (e: Exception) {
                // The failure is logged with its exception and then rethrown, so callers of
                // performAction still see the error instead of a silent success.
                debugLog("Failed to load POM file", e)
                throw e
            }
        }
    }
}
