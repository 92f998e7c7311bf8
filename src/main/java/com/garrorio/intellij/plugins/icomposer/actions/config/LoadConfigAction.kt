/*
 * Loads the project configuration file as a plugin action. performAction sets the project
 * service's current command name and logs a start message, then creates a ConfigService over that
 * project service to do the loading. The title from getTaskTitle reuses the action's label.
 */
package com.garrorio.intellij.plugins.icomposer.actions.config

import com.garrorio.intellij.plugins.icomposer.IComposerBundle
import com.garrorio.intellij.plugins.icomposer.actions.BaseAction
import com.garrorio.intellij.plugins.icomposer.services.ConfigService
import com.garrorio.intellij.plugins.icomposer.services.IComposerProjectService
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import kotlinx.coroutines.runBlocking

/**
 * Load configuration file action
 */
class LoadConfigAction : BaseAction(
    IComposerBundle.message("icomposer.action.load.config"),
    IComposerBundle.message("icomposer.action.load.config"),
    null
) {
    override fun getTaskTitle(): String =
        IComposerBundle.message("icomposer.action.load.config")

    override fun performAction(project: Project, projectService: IComposerProjectService, indicator: ProgressIndicator) {
        // Create config service
        val configService = ConfigService(projectService)
        // Set command name
        projectService.currentCommandName = "LoadConfig"
        // Add initial message
        projectService.log("Loading configuration...")
        
        debugLog("Starting to load configuration file, project: ${project.name}")
        
        // runBlocking holds the calling thread until the suspending loadConfig returns, so
        // performAction finishes only once loading has succeeded or failed.
        runBlocking {
            try {
                // Call config service to load config file
                debugLog("Calling configService.loadConfig()")
                configService.loadConfig()
                debugLog("Configuration file loaded successfully")
            } catch (ex: Exception) {
                debugLog("Failed to load configuration file", ex)
                // Rethrown after logging so the failure still leaves performAction.
                throw ex
            }
        }
    }
}
