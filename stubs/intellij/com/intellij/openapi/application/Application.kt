// Stand-in for the IntelliJ Platform's com.intellij.openapi.application Application, ApplicationManager and ModalityState (see README: stubs/intellij).
package com.intellij.openapi.application

import com.intellij.idea.ProjectImpl
import com.intellij.idea.ServiceContainer
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Computable
import com.intellij.util.messages.MessageBus
import java.awt.Component
import java.lang.reflect.InvocationTargetException
import java.nio.file.Path
import java.util.concurrent.Executors
import java.util.concurrent.Future
import javax.swing.SwingUtilities

/**
 * The running IDE: application-level services, the Swing event thread (EDT) for UI work, and a pool of daemon
 * threads for background work. Read and write actions simply run.
 */
class Application internal constructor() {
    val messageBus = MessageBus(null)

    /** Where application-level state is kept: the `.idea` folder of the first project the host opened. */
    internal var stateDir: Path? = null
    private val services = ServiceContainer(null) { stateDir }
    private val pool = Executors.newCachedThreadPool { Thread(it, "ApplicationImpl pooled thread").apply { isDaemon = true } }

    val isDispatchThread: Boolean get() = SwingUtilities.isEventDispatchThread()

    fun <T> getService(serviceClass: Class<T>): T = services.getService(serviceClass)

    fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)

    fun invokeLater(runnable: Runnable, state: ModalityState) = SwingUtilities.invokeLater(runnable)

    /** Runs [runnable] on the EDT and waits for it; on the EDT it runs at once. */
    fun invokeAndWait(runnable: Runnable) {
        if (isDispatchThread) return runnable.run()
        try {
            SwingUtilities.invokeAndWait(runnable)
        } catch (e: InvocationTargetException) {
            throw e.cause ?: e
        }
    }

    fun executeOnPooledThread(action: Runnable): Future<*> = pool.submit(action)

    fun <T> runReadAction(computation: Computable<T>): T = computation.compute()

    fun runWriteAction(action: Runnable) = action.run()

    /** Writes the state of every created PersistentStateComponent, application and open projects. */
    fun saveAll() {
        services.save()
        ProjectManager.getInstance().openProjects.forEach { (it as ProjectImpl).services.save() }
    }
}

object ApplicationManager {
    private val instance by lazy { Application() }

    @JvmStatic
    fun getApplication(): Application = instance
}

/** Which dialogs an EDT task may run under; Swing runs queued tasks under any dialog, so there is one state. */
class ModalityState private constructor() {
    companion object {
        private val ANY = ModalityState()

        @JvmStatic
        fun nonModal(): ModalityState = ANY

        @JvmStatic
        fun stateForComponent(component: Component): ModalityState = ANY
    }
}
