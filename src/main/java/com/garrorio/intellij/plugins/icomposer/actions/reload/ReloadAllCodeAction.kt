/*
 * Reloads code from the server into the project after asking the user whether to load everything
 * or only chosen modules. performAction first fetches the module groups, then shows the dialog on
 * the UI thread while this thread waits, saving the choice into project settings. It then calls
 * one of two reload service methods depending on that choice. The dialog's results reach the
 * caller through local variables that are assigned inside the invokeAndWait block.
 */
package com.garrorio.intellij.plugins.icomposer.actions.reload

import com.garrorio.intellij.plugins.icomposer.IComposerBundle
import com.garrorio.intellij.plugins.icomposer.actions.BaseAction
import com.garrorio.intellij.plugins.icomposer.models.ModuleInfo
import com.garrorio.intellij.plugins.icomposer.services.IComposerProjectService
import com.garrorio.intellij.plugins.icomposer.settings.IComposerSettingsState
import com.garrorio.intellij.plugins.icomposer.settings.ReloadMode
import com.garrorio.intellij.plugins.icomposer.ui.ReloadCodeDialog
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import kotlinx.coroutines.runBlocking

/**
 * Action to reload all code from iComposer server to local project
 */
class ReloadAllCodeAction : BaseAction(
    text = IComposerBundle.message("icomposer.action.reload.all.code"),
    description = IComposerBundle.message("icomposer.action.reload.all.code"),
    null
) {
    
    override fun getTaskTitle(): String {
        return IComposerBundle.message("icomposer.action.reload.all.code")
    }

    override fun performAction(
        project: Project,
        projectService: IComposerProjectService,
        indicator: ProgressIndicator
    ) {
        val reloadService = projectService.reloadService
        projectService.currentCommandName = "ReloadAllCode"
        
        // Ask user via dialog for load-all or module selection
        projectService.log("Preparing reload options dialog...")
        val groups = runBlocking {
            // If fetching the groups fails, the error is logged and an empty list is used instead,
            // so the dialog still opens with no groups to offer.
            try { reloadService.getAllGroups() } catch (e: Exception) { projectService.log("Failed to fetch groups: ${e.message}"); emptyList() }
        }

        // These defaults stay in place when the dialog is cancelled; only confirmed is read in
        // that case.
        var confirmed = false
        var loadAll = true
        var selectedModules: List<ModuleInfo> = emptyList()
        // invokeAndWait runs the dialog on the event dispatch thread and blocks here until it
        // closes, so the variables are set before the checks below.
        ApplicationManager.getApplication().invokeAndWait {
            val dialog = ReloadCodeDialog(project, groups)
            confirmed = dialog.showAndGet()
            if (confirmed) {
                loadAll = dialog.isLoadAllSelected
                selectedModules = dialog.selectedModules
                // Persist preferences
                val settings = IComposerSettingsState.getInstance(project)
                val prefs = settings.reloadPreferences
                prefs.mode = if (loadAll) ReloadMode.LOAD_ALL else ReloadMode.SELECT_MODULES
                if (!loadAll) {
                    // Module ids are de-duplicated before they are stored; in load-all mode the
                    // previously saved ids are left unchanged.
                    prefs.selectedModuleIds = selectedModules.map { it.moduleId }.distinct().toMutableList()
                }
            }
        }

        if (!confirmed) {
            projectService.log("Reload cancelled by user")
            return
        }

        // A confirmed dialog can still return an empty selection, so this guard stops before any
        // reload call is made.
        if (!loadAll && selectedModules.isEmpty()) {
            projectService.showNotification("Please select at least one module, or choose 'Load all module'.")
            projectService.log("No modules selected; aborting reload.")
            return
        }

        // runBlocking holds the calling thread until the chosen suspend reload finishes.
        runBlocking {
            if (loadAll) {
                reloadService.reloadAllCodeFromDev()
            } else {
                reloadService.reloadAllCodeWithGroupsFromDev(selectedModules)
            }
        }
    }
}
