// Stand-in for the IntelliJ Platform's com.intellij.openapi.progress ProgressIndicator, EmptyProgressIndicator, ProgressManager, Task and ProcessCanceledException (see README: stubs/intellij).
package com.intellij.openapi.progress

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

/** Thrown to stop work whose indicator was canceled. */
class ProcessCanceledException : RuntimeException()

/** What a running task reports and whether it was canceled. */
interface ProgressIndicator {
    var text: String?
    var text2: String?
    var fraction: Double
    var isIndeterminate: Boolean
    val isCanceled: Boolean
}

/** A plain indicator that only keeps what it is told; nothing cancels it. */
class EmptyProgressIndicator : ProgressIndicator {
    @Volatile override var text: String? = null
    @Volatile override var text2: String? = null
    @Volatile override var fraction: Double = 0.0
    @Volatile override var isIndeterminate: Boolean = false
    override val isCanceled: Boolean = false
}

/** Work with a [title], run by [ProgressManager.run]. */
abstract class Task(project: Project?, internal val title: String, canBeCancelled: Boolean) {
    abstract fun run(indicator: ProgressIndicator)

    /** Called on the EDT when [run] was canceled. */
    open fun onCancel() {}

    /** A task run on a pooled thread. */
    abstract class Backgroundable @JvmOverloads constructor(project: Project?, title: String, canBeCancelled: Boolean = true) :
        Task(project, title, canBeCancelled)
}

class ProgressManager {
    /** Runs [task] on a pooled thread; a failure is logged, a cancellation calls onCancel on the EDT. */
    fun run(task: Task) {
        val indicator = EmptyProgressIndicator()
        val application = ApplicationManager.getApplication()
        application.executeOnPooledThread {
            val error = try {
                task.run(indicator)
                null
            } catch (t: Throwable) {
                t
            }
            if (error is ProcessCanceledException) {
                application.invokeLater { task.onCancel() }
            } else if (error != null) {
                Logger.getInstance(Task::class.java).error("Task '${task.title}' failed", error)
            }
        }
    }

    companion object {
        @JvmStatic
        fun getInstance(): ProgressManager = ApplicationManager.getApplication().getService(ProgressManager::class.java)
    }
}
