// Stand-in for the IntelliJ Platform's com.intellij.openapi.startup StartupActivity and ProjectActivity (see README: stubs/intellij).
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

/** Run by the host on a pooled thread once a project is open (plugin.xml `<postStartupActivity>`). */
interface StartupActivity {
    fun runActivity(project: Project)

    interface DumbAware : StartupActivity, com.intellij.openapi.project.DumbAware
}

/** Like [StartupActivity], as a coroutine. */
interface ProjectActivity {
    suspend fun execute(project: Project)
}
