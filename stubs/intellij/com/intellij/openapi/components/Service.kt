// Stand-in for the IntelliJ Platform's com.intellij.openapi.components Service, State, Storage, PersistentStateComponent and service() (see README: stubs/intellij).
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

/** Marks a light service: created by the host on first request, one instance per application or project. */
@Target(AnnotationTarget.CLASS)
annotation class Service(vararg val value: Level) {
    enum class Level { APP, PROJECT }
}

/** Names the state of a [PersistentStateComponent] and the file ([storages]) the host keeps it in, under `.idea/`. */
@Target(AnnotationTarget.CLASS)
annotation class State(val name: String, val storages: Array<Storage>)

/** A state file name; `$WORKSPACE_FILE$` stands for the workspace file. */
annotation class Storage(val value: String)

/** A service whose state bean the host stores on save and passes to [loadState] when the service is created. */
interface PersistentStateComponent<T : Any> {
    fun getState(): T?

    fun loadState(state: T)
}

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)

inline fun <reified T : Any> Project.service(): T = getService(T::class.java)
