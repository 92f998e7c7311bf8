package com.garrorio.intellij.plugins.icomposer.actions.push

import com.garrorio.intellij.plugins.icomposer.actions.BaseAction
import com.garrorio.intellij.plugins.icomposer.services.IComposerProjectService
import com.intellij.openapi.actionSystem.AnActionEvent

/**
 * Base class for push-related actions
 * Handles common logic for enabling/disabling based on mode and project configuration
 */
abstract class PushActionBase(
    text: String,
    description: String,
    icon: String? = null
) : BaseAction(text, description, icon) {

    /**
     * Without a project the action is both hidden and disabled.
     */
    override fun update(e: AnActionEvent) {
        val project = e.project
        val presentation = e.presentation
        
        if (project == null) {
            presentation.isEnabledAndVisible = false
            return
        }

        try {
            val projectService = project.getService(IComposerProjectService::class.java)
            val isHotfixMode = projectService.isHotfixMode()
            
            // Hide the action if in Hotfix mode
            if (isHotfixMode) {
                // Hidden in Hotfix mode, and the return skips the enable logic. Past this point
                // isHotfixMode is always false, so subclasses are asked only about the non-hotfix
                // case.
                presentation.isVisible = false
                return
            }
            
            // Show the action when in Dev mode
            presentation.isVisible = true
            
            // Enable the action according to the subclass's mode check
            if (shouldEnableInCurrentMode(isHotfixMode)) {
                presentation.isEnabled = true
                presentation.description = getDescriptionForCurrentMode(isHotfixMode)
            } else {
                presentation.isEnabled = false
                presentation.description = getDisabledDescription(isHotfixMode)
            }
        } catch (ex: Exception) {
            // If we can't determine the configuration, disable the action
            presentation.isEnabled = false
            presentation.description = "Failed to check project configuration: ${ex.message}"
        }
    }

    /**
     * Determine if the action should be enabled in the current mode
     */
    protected abstract fun shouldEnableInCurrentMode(isHotfixMode: Boolean): Boolean

    /**
     * Get the description for the current mode when enabled
     */
    protected abstract fun getDescriptionForCurrentMode(isHotfixMode: Boolean): String

    /**
     * Get the description for the current mode when disabled
     */
    protected abstract fun getDisabledDescription(isHotfixMode: Boolean): String
}
