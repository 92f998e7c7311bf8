/*
 * Opens the What's New view for the current project by delegating to an application-level
 * WhatsNewService. Because the action is DumbAware, it is not disabled while indexing runs. It is
 * shown and enabled only when the event carries a project.
 */
package com.garrorio.intellij.plugins.icomposer.actions.help

import com.garrorio.intellij.plugins.icomposer.IComposerBundle
import com.garrorio.intellij.plugins.icomposer.services.WhatsNewService
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.DumbAware

class OpenWhatsNewAction : AnAction(
        IComposerBundle.message("icomposer.action.whats.new"),
        IComposerBundle.message("icomposer.action.whats.new"),
        null
), DumbAware {
    
    override fun getActionUpdateThread(): ActionUpdateThread {
        // update runs on a background thread; it reads only the event's project.
        return ActionUpdateThread.BGT
    }
    
    override fun update(e: AnActionEvent) {
        val project = e.project
        e.presentation.isEnabledAndVisible = project != null
    }
    
    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        // A missing service becomes a RuntimeException whose message records the class name, its
        // class loader and the current client id.
        val service = ApplicationManager.getApplication().getService(WhatsNewService::class.java)
                ?: throw RuntimeException(
                        "Cannot find service ${WhatsNewService::class.java.name} " +
                                "(classloader=${WhatsNewService::class.java.classLoader}, client=${ClientId.currentOrNull})"
                )
        service.openWhatsNew(project)
    }
}
