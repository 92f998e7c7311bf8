// Stand-in for the IntelliJ Platform's com.intellij.openapi.project.ProjectManager (see README: stubs/intellij).
package com.intellij.openapi.project

import com.intellij.idea.ProjectImpl
import com.intellij.openapi.application.ApplicationManager
import java.util.concurrent.CopyOnWriteArrayList

/** The projects the host has open, and the default project (one with no folder). */
class ProjectManager {
    internal val projects = CopyOnWriteArrayList<Project>()

    val openProjects: Array<Project> get() = projects.toTypedArray()

    val defaultProject: Project by lazy { ProjectImpl(null) }

    companion object {
        @JvmStatic
        fun getInstance(): ProjectManager = ApplicationManager.getApplication().getService(ProjectManager::class.java)
    }
}
