// Part of the host of the IntelliJ Platform stand-in (see README: stubs/intellij): the service container.
package com.intellij.idea

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Modifier
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * The services of the application ([project] null) or of one project: each is created on first request, one
 * instance per class. A project service's class is the one plugin.xml registers for the requested class (serviceInterface) or the
 * requested class itself, built with a (Project) or no-argument constructor. A [PersistentStateComponent] with
 * @State gets its state from `<stateDir>/<storage file>.json` on creation, and [save] writes it back there.
 */
class ServiceContainer(private val project: Project?, private val stateDir: () -> Path?) {
    private val instances = ConcurrentHashMap<Class<*>, Any>()
    private val locks = ConcurrentHashMap<Class<*>, Any>()
    private val gson = GsonBuilder().setPrettyPrinting().create()

    /** The service for [serviceClass]; null when it is an interface or abstract class that nothing registers. */
    @Suppress("UNCHECKED_CAST")
    fun <T> getService(serviceClass: Class<T>): T {
        val registered = project?.let { PluginXml.plugin?.projectServices()?.get(serviceClass.name) }
        val impl = if (registered != null) Class.forName(registered, true, serviceClass.classLoader) else serviceClass
        instances[impl]?.let { return it as T }
        if (impl.isInterface || Modifier.isAbstract(impl.modifiers)) return null as T
        synchronized(locks.computeIfAbsent(impl) { Any() }) {
            instances[impl]?.let { return it as T }
            val instance = instantiate(impl, project)
            if (instance is PersistentStateComponent<*>) loadState(instance as PersistentStateComponent<Any>)
            instances[impl] = instance
            return instance as T
        }
    }

    private fun stateFile(component: Any): Pair<Path, String>? {
        val state = component.javaClass.getAnnotation(State::class.java) ?: return null
        val dir = stateDir() ?: return null
        val storage = state.storages.first().value.replace("\$WORKSPACE_FILE\$", "workspace.xml")
        return dir.resolve(storage.substringBeforeLast('.') + ".json") to state.name
    }

    private fun read(file: Path): JsonObject? = if (Files.isRegularFile(file)) JsonParser.parseString(Files.readString(file)).asJsonObject else null

    private fun loadState(component: PersistentStateComponent<Any>) {
        val (file, name) = stateFile(component) ?: return
        try {
            val json = read(file)?.get(name) ?: return
            component.loadState(gson.fromJson(json, component.getState()?.javaClass ?: return))
        } catch (e: Exception) {
            LOG.warn("Cannot load state $name from $file", e)
        }
    }

    /** Writes the state of every created PersistentStateComponent. */
    @Synchronized
    fun save() {
        for (component in instances.values.filterIsInstance<PersistentStateComponent<*>>()) {
            val (file, name) = stateFile(component) ?: continue
            try {
                val json = read(file) ?: JsonObject()
                json.add(name, gson.toJsonTree(component.getState() ?: continue))
                Files.createDirectories(file.parent)
                Files.writeString(file, gson.toJson(json))
            } catch (e: Exception) {
                LOG.warn("Cannot save state $name to $file", e)
            }
        }
    }

    /** Disposes the created services that are Disposable. */
    @Synchronized
    fun dispose() {
        instances.values.filterIsInstance<Disposable>().forEach { Disposer.dispose(it) }
    }

    companion object {
        private val LOG = Logger.getInstance(ServiceContainer::class.java)

        /** A new [cls], through its (Project) constructor when [project] is given and it has one, else its no-argument one. */
        fun instantiate(cls: Class<*>, project: Project?): Any {
            val withProject = cls.declaredConstructors.firstOrNull { project != null && it.parameterTypes.contentEquals(arrayOf(Project::class.java)) }
            val constructor = withProject ?: cls.getDeclaredConstructor()
            constructor.isAccessible = true
            try {
                return if (withProject != null) constructor.newInstance(project) else constructor.newInstance()
            } catch (e: InvocationTargetException) {
                throw e.cause ?: e
            }
        }
    }
}
