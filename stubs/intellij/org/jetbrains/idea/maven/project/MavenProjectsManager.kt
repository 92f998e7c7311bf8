// Stand-in for the IntelliJ Maven plugin's org.jetbrains.idea.maven.project.MavenProjectsManager (see README: stubs/intellij).
package org.jetbrains.idea.maven.project

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

/** One per project: counts the reimport requests and records each in the log; the stand-in has no Maven import. */
class MavenProjectsManager(private val project: Project) {
    @Volatile
    var reimports = 0
        private set

    fun forceUpdateAllProjectsOrFindAllAvailablePomFiles() {
        reimports++
        Logger.getInstance(MavenProjectsManager::class.java).info("Maven reimport requested for project ${project.name}")
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): MavenProjectsManager = project.getService(MavenProjectsManager::class.java)
    }
}
