/*
 * Provides a menu action that saves the current batch step through the batch service. It is
 * offered only outside Hotfix mode, and only while the selected editor file is a .groovy file
 * inside a batch folder. The mode hooks feed the base class, update then narrows availability
 * further by file path, and performAction runs the save, blocking on the suspend call until it
 * returns.
 */
package com.garrorio.intellij.plugins.icomposer.actions.push

import com.garrorio.intellij.plugins.icomposer.IComposerBundle
import com.garrorio.intellij.plugins.icomposer.services.IComposerProjectService
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import kotlinx.coroutines.runBlocking

/**
 * Action to save the current batch step.
 * 
 * This action only supports:
 * - Not available in Hotfix mode
 * - Current open .groovy files under /batch/
 */
class SaveBatchAction : PushActionBase(
    IComposerBundle.message("icomposer.action.save.batch"),
    IComposerBundle.message("icomposer.action.save.batch"),
    null
) {
    override fun getTaskTitle(): String = IComposerBundle.message("icomposer.action.save.batch")

    override fun shouldEnableInCurrentMode(isHotfixMode: Boolean): Boolean {
        return !isHotfixMode
    }

    override fun getDescriptionForCurrentMode(isHotfixMode: Boolean): String {
        return IComposerBundle.message("icomposer.action.save.batch")
    }

    /**
     * The first text explains the Hotfix case; the second covers any other disabled state.
     */
    override fun getDisabledDescription(isHotfixMode: Boolean): String {
        return if (isHotfixMode) {
            "Save Batch is disabled in Hotfix mode. Use Commit instead."
        } else {
            "Save Batch is currently unavailable."
        }
    }

    override fun update(e: AnActionEvent) {
        super.update(e)
        // Returns early when the base class has already disabled or hidden the action, so its
        // state and description stay as they are; this method only ever disables further and never
        // enables.
        if (!e.presentation.isEnabled || !e.presentation.isVisible) return
        
        val project = e.project ?: return
        // Reads editor state under a read action; only the first selected file is checked, and
        // having no open file counts as not a batch file.
        val isBatchFile = ApplicationManager.getApplication().runReadAction<Boolean> {
            val selected = FileEditorManager.getInstance(project).selectedFiles.firstOrNull() ?: return@runReadAction false
            // Lowercasing makes the match case-insensitive and both separators are tried, so
            // C:\proj\Batch\Step1.GROOVY becomes c:\proj\batch\step1.groovy and passes the check.
            val path = selected.path.lowercase()
            (path.contains("/batch/") || path.contains("\\batch\\")) && path.endsWith(".groovy")
        }
        
        if (!isBatchFile) {
            e.presentation.isEnabled = false
            e.presentation.description = "Save Batch only supports current .groovy file under /batch/"
        }
    }

    override fun performAction(project: Project, projectService: IComposerProjectService, indicator: ProgressIndicator) {
        projectService.currentCommandName = "SaveBatch"
        projectService.log("Saving current batch step...")
        // runBlocking holds this thread until saveCurrentBatchStepFromDev returns.
        runBlocking {
            projectService.batchService.saveCurrentBatchStepFromDev()
        }
    }
}
