/*
 * Starts a token refresh from a click: it tags the project service with the command name, writes a
 * log line, then asks the service's API client to update tokens.
 */
package com.garrorio.intellij.plugins.icomposer.actions

import com.garrorio.intellij.plugins.icomposer.services.IComposerProjectService
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.intellij.openapi.project.DumbAware

/**
 * Action to update tokens
 */
class UpdateTokensAction : AnAction("Update Tokens", "Update IComposer API tokens", null), DumbAware {

    /**
     * Unlike BaseAction subclasses, this runs directly on the calling thread, with no background
     * task or error handling.
     */
    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val projectService = project.service<IComposerProjectService>()

        // Set the current command name
        projectService.currentCommandName = "updateTokens"

        // Log the action
        projectService.log("Updating tokens...")

        // Update tokens
        projectService.apiClient.updateTokens()
    }
}
