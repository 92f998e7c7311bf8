/*
 * Asks IntelliJ's Maven integration to re-import the project's Maven projects, and does nothing
 * once the project is disposed. Any exception from the Maven manager is logged as a warning and
 * swallowed, so callers never see a failure.
 */
package com.garrorio.intellij.plugins.icomposer.services.maven

import com.garrorio.intellij.plugins.icomposer.services.MavenReimporter
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import org.jetbrains.idea.maven.project.MavenProjectsManager

/**
 * Implementation of MavenReimporter that directly calls Maven Importer API.
 */
class MavenReimporterImpl(private val project: Project) : MavenReimporter {

    private val log = Logger.getInstance(MavenReimporterImpl::class.java)

    override fun reimport() {
        // Checked first so that no Maven manager is looked up for a project that is already
        // closed.
        if (project.isDisposed) {
            log.debug("Project is disposed, skipping Maven reimport")
            return
        }

        try {
            log.info("Triggering Maven project reimport for project: ${project.name}")
            val mavenManager = MavenProjectsManager.getInstance(project)
            // Directly call Maven Importer API
            mavenManager.forceUpdateAllProjectsOrFindAllAvailablePomFiles()
            log.info("Maven reimport triggered successfully")
        } catch (e: Exception) {
            log.warn("Failed to trigger Maven reimport: ${e.message}", e)
        }
    }
}
