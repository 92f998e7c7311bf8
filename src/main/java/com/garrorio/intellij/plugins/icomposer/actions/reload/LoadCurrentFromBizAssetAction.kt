/*
 * Defines an action that loads the current file from the BizAsset repository through the reload
 * service. Its update override decides visibility from the multiple-branch setting and enablement
 * from the stored repository address and branch name, and performAction then blocks on
 * reloadCurrentFromBiz(true).
 */
package com.garrorio.intellij.plugins.icomposer.actions.reload

import com.garrorio.intellij.plugins.icomposer.actions.BaseAction
import com.garrorio.intellij.plugins.icomposer.services.IComposerProjectService
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import kotlinx.coroutines.runBlocking

class LoadCurrentFromBizAssetAction : BaseAction(
    "Load Current from BizAsset",
    "Load current file from BizAsset repository",
    null
) {
    /**
     * Does not call super.update, so availability comes only from the checks here; with no project
     * the action is hidden and disabled.
     */
    override fun update(e: AnActionEvent) {
        val project = e.project
        if (project == null) {
            e.presentation.isEnabledAndVisible = false
            return
        }

        val projectService = project.getService(IComposerProjectService::class.java)
        val settings = projectService.getSettingsState()
        
        // Enabled when BizAsset repository is configured
        val isBizEnabled = projectService.isMultipleBranchEnabled()
        // isNotBlank treats an empty or whitespace-only address or branch as missing.
        val hasRepo = settings.gitAddress.isNotBlank()
        val hasBranch = settings.branchName.isNotBlank()
        
        // Example: with multiple branches on, an address set and a blank branch, the action is
        // visible but disabled and shows the settings hint.
        e.presentation.isVisible = isBizEnabled
        e.presentation.isEnabled = isBizEnabled && hasRepo && hasBranch
        e.presentation.description = if (!isBizEnabled) {
            "BizAsset repository is not configured"
        } else if (hasRepo && hasBranch) {
            "Load current file from BizAsset repository"
        } else {
            "Configure BizAsset repository and branch in settings"
        }
    }

    override fun getTaskTitle(): String = "Load Current from BizAsset"

    override fun performAction(project: Project, projectService: IComposerProjectService, indicator: ProgressIndicator) {
        val reloadService = projectService.reloadService
        projectService.currentCommandName = "LoadCurrentFromBizAsset"
        projectService.log("Loading current file from BizAsset repository...")
        runBlocking {
            reloadService.reloadCurrentFromBiz(true)
        }
    }
}
