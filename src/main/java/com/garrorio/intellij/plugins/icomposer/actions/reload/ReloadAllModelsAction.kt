/*
 * Loads data models from the server using the same ask-then-reload flow as the code reload action,
 * but it passes a models label to the dialog and sends the work to reloadAllModels. The groups are
 * fetched first, the dialog runs on the UI thread while this thread waits, and the choice is saved
 * in project settings. A single reloadAllModels call follows, with no argument to load everything
 * or with the selected modules.
 */
package com.garrorio.intellij.plugins.icomposer.actions.reload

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
 * Action to reload all data models from iComposer server
 */
class ReloadAllModelsAction : BaseAction(
    text = "Load All Models",
    description = "Load all data models from server",
    null
) {
    
    override fun getTaskTitle(): String = "Load All Models"

    override fun performAction(project: Project, projectService: IComposerProjectService, indicator: ProgressIndicator) {
        val reloadService = projectService.reloadService
        projectService.currentCommandName = "ReloadAllModels"
        
        // Ask user via dialog for load-all or module selection
        projectService.log("Preparing reload options dialog...")
        val groups = runBlocking {
            // A fetch failure is logged and becomes an empty list, so the dialog still opens.
            try { reloadService.getAllGroups() } catch (e: Exception) { projectService.log("Failed to fetch groups: ${e.message}"); emptyList() }
        }

        var confirmed = false
        var loadAll = true
        var selectedModules: List<ModuleInfo> = emptyList()
        // The body runs on the event dispatch thread, and this call returns only after the dialog
        // closes.
        ApplicationManager.getApplication().invokeAndWait {
            val dialog = ReloadCodeDialog(project, groups, "Reload Models")
            confirmed = dialog.showAndGet()
            if (confirmed) {
                loadAll = dialog.isLoadAllSelected
                selectedModules = dialog.selectedModules
                val settings = IComposerSettingsState.getInstance(project)
                val prefs = settings.reloadPreferences
                prefs.mode = if (loadAll) ReloadMode.LOAD_ALL else ReloadMode.SELECT_MODULES
                if (!loadAll) {
                    // This stores distinct module ids only in selection mode; load-all leaves the
                    // saved ids as they were.
                    prefs.selectedModuleIds = selectedModules.map { it.moduleId }.distinct().toMutableList()
                }
            }
        }

        if (!confirmed) {
            projectService.log("Reload cancelled by user")
            return
        }

        // An empty selection ends the action with a notification instead of calling
        // reloadAllModels with nothing.
        if (!loadAll && selectedModules.isEmpty()) {
            projectService.showNotification("Please select at least one module, or choose 'Load all module'.")
            projectService.log("No modules selected; aborting reload.")
            return
        }

        projectService.log("Starting to load models... (loadAll=$loadAll)")
        // runBlocking blocks until the suspend model reload completes.
        runBlocking {
            if (loadAll) {
                reloadService.reloadAllModels()
            } else {
                reloadService.reloadAllModels(selectedModules)
            }
        }
    }
}
