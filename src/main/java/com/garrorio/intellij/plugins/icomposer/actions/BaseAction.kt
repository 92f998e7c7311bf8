/*
 * Supplies the shared flow for the plugin's actions. Each action is shown only when a project is
 * open, and on a click it runs its subclass's performAction inside a non-cancellable background
 * task with an indeterminate progress bar. Subclasses provide the task title and the work.
 * Failures are caught here: a compile error becomes a log line in the project service, and any
 * other exception becomes an error notification. The debug helpers write each message to both the
 * IDE log and standard output, prefixed with the concrete class name.
 */
package com.garrorio.intellij.plugins.icomposer.actions

import com.garrorio.intellij.plugins.icomposer.services.IComposerProjectService
import com.garrorio.intellij.plugins.icomposer.services.PushService
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project

/**
 * Base class for all IComposer actions
 */
abstract class BaseAction(
    text: String,
    description: String,
    icon: String? = null
) : AnAction(text, description, null), DumbAware {

    companion object {
        private val LOG = Logger.getInstance(BaseAction::class.java)
    }

    /**
     * Because update runs on a background thread, it must not touch Swing; it only reads the
     * event's project.
     */
    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.BGT // Use background thread
    }

    override fun update(e: AnActionEvent) {
        // By default, enable the action if there's a project open
        e.presentation.isEnabledAndVisible = e.project != null
    }

    override fun actionPerformed(e: AnActionEvent) {
        // With no project there is nothing to run against, so the click is ignored.
        val project = e.project ?: return
        val projectService = project.service<IComposerProjectService>()

        // Run as background task
        val progressManager = ProgressManager.getInstance()
        // The false argument makes the task non-cancellable, and getTaskTitle is called on each
        // click to label it.
        progressManager.run(object : Task.Backgroundable(project, getTaskTitle(), false) {
            override fun run(indicator: ProgressIndicator) {
                indicator.isIndeterminate = true
                try {
                    performAction(project, projectService, indicator)
                } catch (ex: PushService.CompileErrorException) {
                    // Compile errors are only logged, without a notification
                    projectService.log("Compile error: ${ex.message}")
                } catch (ex: Exception) {
                    // Any other exception, including one thrown from subclass code, ends as a
                    // notification that carries the exception.
                    projectService.showErrorNotification("Action failed: ${ex.message}", ex)
                }
            }
        })
    }

    /**
     * Get the task title for the progress indicator
     */
    protected abstract fun getTaskTitle(): String

    /**
     * Perform the action
     */
    protected abstract fun performAction(
        project: Project,
        projectService: IComposerProjectService,
        indicator: ProgressIndicator
    )

    /**
     * Log a debug message
     */
    protected fun debugLog(message: String) {
        LOG.info("${this::class.simpleName}: $message")
        println("${this::class.simpleName}: $message")
    }

    /**
     * Log an error with exception
     */
    protected fun debugLog(message: String, throwable: Throwable) {
        LOG.error("${this::class.simpleName}: $message", throwable)
        println("${this::class.simpleName}: $message - ${throwable.message}")
    }
}
