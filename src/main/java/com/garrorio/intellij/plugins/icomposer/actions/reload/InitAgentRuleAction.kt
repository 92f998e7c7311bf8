/*
 * Defines an action that initializes agent rules through the project's lingmaService, first
 * setting the current command name and logging, then blocking the calling thread until
 * initAgentRules finishes.
 */
package com.garrorio.intellij.plugins.icomposer.actions.reload

import com.garrorio.intellij.plugins.icomposer.IComposerBundle
import com.garrorio.intellij.plugins.icomposer.actions.BaseAction
import com.garrorio.intellij.plugins.icomposer.services.IComposerProjectService
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import kotlinx.coroutines.runBlocking

class InitAgentRuleAction : BaseAction(
    IComposerBundle.message("icomposer.action.init.agent.rule"),
    IComposerBundle.message("icomposer.action.init.agent.rule"),
    null
) {
    override fun getTaskTitle(): String = IComposerBundle.message("icomposer.action.init.agent.rule")

    override fun performAction(project: Project, projectService: IComposerProjectService, indicator: ProgressIndicator) {
        // The service is fetched before the command name is set; the suspend call runs inside
        // runBlocking because performAction itself is not a suspend function.
        val lingmaService = projectService.lingmaService
        projectService.currentCommandName = "InitAgentRule"
        projectService.log("Initializing agent rules...")
        runBlocking {
            lingmaService.initAgentRules()
        }
    }
}
