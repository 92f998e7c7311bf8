/*
 * Opens the plugin's settings page in a dialog, building a fresh configurable on each click, and
 * it works even when no project is open.
 */
package com.garrorio.intellij.plugins.icomposer.actions

import com.garrorio.intellij.plugins.icomposer.settings.IComposerSettingsConfigurable
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.ProjectManager

/**
 * Action to open the IComposer settings dialog
 */
class OpenSettingsAction : AnAction("Open Settings", "Open IComposer settings", null), DumbAware {

    override fun actionPerformed(e: AnActionEvent) {
        // Falls back to the default project, so the settings stay reachable when no project is
        // open.
        val project = e.project ?: ProjectManager.getInstance().defaultProject

        // Create a configurable and show the settings dialog
        val configurable = IComposerSettingsConfigurable(project)
        ShowSettingsUtil.getInstance().editConfigurable(project, configurable)
    }
}
