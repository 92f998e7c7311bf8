// Stand-in for the IntelliJ Platform's com.intellij.openapi.project.Project (see README: stubs/intellij).
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import com.intellij.util.messages.MessageBus

/** An open project: a folder shown in one window of the IDE stand-in. */
interface Project : Disposable {
    val basePath: String?
    val name: String
    val isDisposed: Boolean
    val messageBus: MessageBus

    /** The project-level service of that class, created by the host on first request, one instance per project. */
    fun <T> getService(serviceClass: Class<T>): T
}
