/*
 * Defines an action that loads all code from the BizAsset repository. update runs first and
 * decides visibility, enabled state and tooltip from the project service's multiple-branch flag
 * and the saved repository address and branch name. performAction then sets the command name, logs
 * a start message and waits until the reload service finishes reloading.
 */
package com.garrorio.intellij.plugins.icomposer.actions.reload

import com.garrorio.intellij.plugins.icomposer.actions.BaseAction
import com.garrorio.intellij.plugins.icomposer.services.IComposerProjectService
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import kotlinx.coroutines.runBlocking

/**
 * Action to load all code from BizAsset repository.
 */
class LoadFromBizAssetAction : BaseAction(
    "Load All from BizAsset",
    "Load all code from BizAsset repository",
    null
) {

    override fun update(e: AnActionEvent) {
        val project = e.project
        if (project == null) {
            e.presentation.isEnabledAndVisible = false
            return
        }

        val projectService = project.getService(IComposerProjectService::class.java)
        val settings = projectService.getSettingsState()

        // 只在多Git Repo功能启用且配置完整时才显示和启用
        val isBizEnabled = projectService.isMultipleBranchEnabled()
        val hasRepo = settings.gitAddress.isNotBlank()
        val hasBranch = settings.branchName.isNotBlank()

        // Visibility and enablement are set separately so the action can stay visible but greyed
        // out; for example, with the flag on and a blank branch name, it is visible=true and
        // enabled=false.
        e.presentation.isVisible = isBizEnabled
        e.presentation.isEnabled = isBizEnabled && hasRepo && hasBranch

        // Update tooltip to show reason if disabled
        e.presentation.description = when {
            !isBizEnabled -> "BizAsset repository is not configured"
            // The branches are checked in order, so a disabled feature wins over missing settings;
            // blank means empty or whitespace only.
            !hasRepo || !hasBranch -> "Configure BizAsset repository and branch in settings"
            else -> "Load all code from BizAsset repository"
        }
    }

    override fun getTaskTitle(): String = "Load All from BizAsset"

    override fun performAction(project: Project, projectService: IComposerProjectService, indicator: ProgressIndicator) {
        val reloadService = projectService.reloadService

        projectService.currentCommandName = "LoadAllFromBizAsset"
        projectService.log("Loading all code from BizAsset repository...")

        runBlocking {
            reloadService.reloadAllCodeFromBiz()
        }
    }
}
