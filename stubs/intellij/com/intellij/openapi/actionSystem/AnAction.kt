// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem AnAction, AnActionEvent, Presentation, ActionUpdateThread and DataContext (see README: stubs/intellij).
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project
import java.awt.event.InputEvent
import javax.swing.Icon

/** A command of a menu: [update] sets up the event's presentation, then [actionPerformed] runs if it stays enabled. */
abstract class AnAction() {
    /** Text and description given at construction (or by plugin.xml). */
    val templatePresentation = Presentation()

    constructor(text: String?) : this() {
        templatePresentation.text = text
    }

    constructor(text: String?, description: String?, icon: Icon?) : this(text) {
        templatePresentation.description = description
    }

    open fun update(e: AnActionEvent) {}

    abstract fun actionPerformed(e: AnActionEvent)

    open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun toString(): String = templatePresentation.text ?: javaClass.name
}

enum class ActionUpdateThread { EDT, BGT }

class Presentation {
    var text: String? = null
    var description: String? = null
    var isEnabled: Boolean = true
    var isVisible: Boolean = true
    var isEnabledAndVisible: Boolean
        get() = isEnabled && isVisible
        set(value) {
            isEnabled = value
            isVisible = value
        }

    fun clone(): Presentation = Presentation().also {
        it.text = text
        it.description = description
        it.isEnabled = isEnabled
        it.isVisible = isVisible
    }
}

/** One invocation of an action: its [dataContext] (which gives the [project]) and the [presentation] to update. */
class AnActionEvent(val dataContext: DataContext, val presentation: Presentation) {
    val project: Project? get() = dataContext.getData("project") as Project?

    companion object {
        @JvmStatic
        fun createFromAnAction(action: AnAction, event: InputEvent?, place: String, dataContext: DataContext): AnActionEvent =
            AnActionEvent(dataContext, action.templatePresentation.clone())
    }
}

/** Names of the places actions are invoked from. */
object ActionPlaces {
    const val EDITOR_POPUP = "EditorPopup"
    const val TOOLWINDOW_CONTENT = "ToolwindowContent"
}

/** Data around a UI component; "project" gives the component's project. */
fun interface DataContext {
    fun getData(dataId: String): Any?
}
