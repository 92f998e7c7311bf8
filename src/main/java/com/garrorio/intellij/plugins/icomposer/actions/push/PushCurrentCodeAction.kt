/*
 * Pushes the current code to the cloud, meant for use outside Hotfix mode. Enablement follows
 * PushActionBase.update, which hides the action in Hotfix mode and consults
 * shouldEnableInCurrentMode otherwise. performAction sets the command name, logs a line, then
 * blocks until the push service's call completes. Unlike the push-and-test action, this action
 * shows no success notification.
 */
package com.garrorio.intellij.plugins.icomposer.actions.push

import com.garrorio.intellij.plugins.icomposer.IComposerBundle
import com.garrorio.intellij.plugins.icomposer.services.IComposerProjectService
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project

import kotlinx.coroutines.runBlocking

/**
 * Action for pushing the current code
 * Only enabled outside Hotfix mode
 */
class PushCurrentCodeAction : PushActionBase(
    IComposerBundle.message("icomposer.action.push.current"),
    IComposerBundle.message("icomposer.action.push.current"),
    null
) {

    override fun getTaskTitle(): String {
        return IComposerBundle.message("icomposer.action.push.current")
    }

    override fun shouldEnableInCurrentMode(isHotfixMode: Boolean): Boolean {
        return !isHotfixMode
    }

    override fun getDescriptionForCurrentMode(isHotfixMode: Boolean): String {
        return IComposerBundle.message("icomposer.action.push.current")
    }

    /**
     * The Hotfix branch points users to the Commit action, which handles local changes separately.
     */
    override fun getDisabledDescription(isHotfixMode: Boolean): String {
        return if (isHotfixMode) {
            "Push is disabled in Hotfix mode. Use 'Commit' instead."
        } else {
            "Push is currently unavailable."
        }
    }

    override fun performAction(
        project: Project,
        projectService: IComposerProjectService,
        indicator: ProgressIndicator
    ) {
        val pushService = projectService.pushService
        
        // Set current command name
        projectService.currentCommandName = "PushCurrentCode"
        projectService.log("Pushing current code...")
        
        // Push current code to cloud
        runBlocking {
            pushService.pushCurrentCodeFromDev()
        }
    }
}
