// The host of the IntelliJ Platform stand-in (see README: stubs/intellij): `java com.intellij.idea.Main <project folder>`.
package com.intellij.idea

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.startup.StartupActivity
import kotlinx.coroutines.runBlocking
import kotlin.system.exitProcess
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/** Plays the IDE for the plugin whose META-INF/plugin.xml is on the class path. */
object Main {
    private val LOG = Logger.getInstance(Main::class.java)

    @JvmStatic
    fun main(args: Array<String>) {
        // Closing the window ends the IDE, after the window's own listener has saved the state.
        openProject(Paths.get(args.firstOrNull() ?: ".")).frame.addWindowListener(object : WindowAdapter() {
            override fun windowClosed(e: WindowEvent) = exitProcess(0)
        })
    }

    /**
     * Opens a window for [folder] and returns it; the post-startup activities then run on a pooled thread
     * (see [ProjectFrame.startupActivities]). Application state is kept in the first opened folder's `.idea`.
     */
    @JvmStatic
    fun openProject(folder: Path): ProjectFrame {
        val dir = folder.toAbsolutePath().normalize()
        require(Files.isDirectory(dir)) { "Not a folder: $dir" }
        val application = ApplicationManager.getApplication()
        if (application.stateDir == null) application.stateDir = dir.resolve(".idea")
        val project = ProjectImpl(dir)
        ProjectManager.getInstance().projects += project
        lateinit var window: ProjectFrame
        application.invokeAndWait { window = ProjectFrame(project) }
        window.startupActivities = application.executeOnPooledThread { runStartupActivities(project) }
        return window
    }

    /**
     * Does what choosing the action [actionId] in the menu does: update(), then actionPerformed() if the action stays
     * enabled and visible, on the EDT (this waits for it). Returns whether the action was performed.
     */
    @JvmStatic
    fun performAction(project: Project, actionId: String): Boolean {
        val manager = ActionManager.getInstance()
        val action = requireNotNull(manager.getAction(actionId)) { "No action '$actionId'" }
        var performed = false
        ApplicationManager.getApplication().invokeAndWait { performed = manager.performAction(project, action) }
        return performed
    }

    private fun runStartupActivities(project: Project) {
        for (entry in PluginXml.plugin?.extensions("postStartupActivity").orEmpty()) {
            val className = entry.getAttributeValue("implementation")
            try {
                when (val activity = ServiceContainer.instantiate(Class.forName(className), null)) {
                    is ProjectActivity -> runBlocking { activity.execute(project) }
                    is StartupActivity -> activity.runActivity(project)
                }
            } catch (t: Throwable) {
                LOG.error("Post-startup activity $className failed", t)
            }
        }
    }
}
