/*
 * Pushes the current code to the cloud and runs an online test, meant for use outside Hotfix mode.
 * Visibility and enablement come from PushActionBase.update, which hides the action in Hotfix mode
 * and asks shouldEnableInCurrentMode otherwise. performAction tags the project service with a
 * command name and log line, then blocks its thread until the push service's push-and-test call
 * completes. The success notification follows only if that call returns without throwing.
 */
package com.garrorio.intellij.plugins.icomposer.actions.push

import com.garrorio.intellij.plugins.icomposer.IComposerBundle
import com.garrorio.intellij.plugins.icomposer.services.IComposerProjectService
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project

import kotlinx.coroutines.runBlocking

/**
 * Action for pushing and testing the current code
 * Only enabled outside Hotfix mode
 */
class PushAndTestCurrentCodeAction : PushActionBase(
    IComposerBundle.message("icomposer.action.push.and.test.current"),
    IComposerBundle.message("icomposer.action.push.and.test.current"),
    null
) {

    override fun getTaskTitle(): String {
        return IComposerBundle.message("icomposer.action.push.and.test.current")
    }

    /**
     * PushActionBase.update calls this only after returning early in Hotfix mode, so it receives
     * false there and the action is enabled.
     */
    override fun shouldEnableInCurrentMode(isHotfixMode: Boolean): Boolean {
        return !isHotfixMode
    }

    override fun getDescriptionForCurrentMode(isHotfixMode: Boolean): String {
        return IComposerBundle.message("icomposer.action.push.and.test.current")
    }

    override fun getDisabledDescription(isHotfixMode: Boolean): String {
        return if (isHotfixMode) {
            "Push and Test is disabled in Hotfix mode."
        } else {
            "Push and Test is currently unavailable."
        }
    }

    override fun performAction(
        project: Project,
        projectService: IComposerProjectService,
        indicator: ProgressIndicator
    ) {
        val pushService = projectService.pushService
        
        // Set current command name
        projectService.currentCommandName = "PushAndTestCurrentCode"
        projectService.log("Pushing and testing current code...")
        
        // Push current code to cloud and make online test
        runBlocking {
            pushService.pushAndTestCurrentCodeFromDev()
        }
        
        // Show success message
        projectService.showNotification("Current code pushed and tested successfully")
    }
}
