// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem ActionGroup, DefaultActionGroup and Separator (see README: stubs/intellij).
package com.intellij.openapi.actionSystem

import java.util.concurrent.CopyOnWriteArrayList

/** Actions shown together: as a submenu when [isPopup], else inline between separators. */
abstract class ActionGroup(val isPopup: Boolean = false) : AnAction() {
    abstract fun getChildren(e: AnActionEvent?): Array<AnAction>

    override fun actionPerformed(e: AnActionEvent) {}
}

open class DefaultActionGroup(popup: Boolean = false) : ActionGroup(popup) {
    private val children = CopyOnWriteArrayList<AnAction>()

    fun add(action: AnAction) {
        children += action
    }

    fun addSeparator() = add(Separator())

    override fun getChildren(e: AnActionEvent?): Array<AnAction> = children.toTypedArray()
}

class Separator : AnAction() {
    override fun actionPerformed(e: AnActionEvent) {}
}
