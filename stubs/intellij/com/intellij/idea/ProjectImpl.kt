// Part of the host of the IntelliJ Platform stand-in (see README: stubs/intellij): an open project.
package com.intellij.idea

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.util.messages.MessageBus
import java.nio.file.Path

/** The project of [folder] (null for the default project); its state files live in `<folder>/.idea`. */
class ProjectImpl(val folder: Path?) : Project {
    override val basePath: String? = folder?.toString()?.replace('\\', '/')
    override val name: String = folder?.fileName?.toString() ?: "Default"
    override var isDisposed: Boolean = false
        private set
    override val messageBus = MessageBus(ApplicationManager.getApplication().messageBus)
    internal val services = ServiceContainer(this) { folder?.resolve(".idea") }

    override fun <T> getService(serviceClass: Class<T>): T = services.getService(serviceClass)

    /** Saves the services' state, disposes them and closes the project. */
    override fun dispose() {
        if (isDisposed) return
        services.save()
        services.dispose()
        isDisposed = true
        messageBus.dispose()
        ProjectManager.getInstance().projects.remove(this)
    }

    override fun toString(): String = "Project($name)"
}
