/*
 * When a project opens, this suspending activity passes it to the application-level
 * WhatsNewService through maybeShowForProject.
 */
package com.garrorio.intellij.plugins.icomposer.startup

import com.garrorio.intellij.plugins.icomposer.services.WhatsNewService
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

class WhatsNewStartupActivity : ProjectActivity {
    override suspend fun execute(project: Project) {
        service<WhatsNewService>().maybeShowForProject(project)
    }
}
