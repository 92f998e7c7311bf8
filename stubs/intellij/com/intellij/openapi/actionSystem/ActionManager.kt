// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem ActionManager and ActionPopupMenu (see README: stubs/intellij).
package com.intellij.openapi.actionSystem

import com.intellij.idea.PluginXml
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.ide.DataManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JComponent
import javax.swing.JMenu
import javax.swing.JMenuItem
import javax.swing.JPopupMenu

class ActionPopupMenu(val component: JPopupMenu)

/**
 * The registered actions: the groups "MainMenu" (the host's menu bar) and "EditorPopupMenu" (the editor's right
 * click menu), then plugin.xml's `<actions>` (`<action>`, `<group>`, `<separator>`, `<reference>`, `<add-to-group>`).
 * An action whose class cannot be loaded or built is left out, with a message on standard error.
 */
class ActionManager {
    private val actions = ConcurrentHashMap<String, AnAction>()

    init {
        registerAction("MainMenu", DefaultActionGroup())
        registerAction("EditorPopupMenu", DefaultActionGroup())
        val additions = mutableListOf<Pair<String, AnAction>>()
        PluginXml.plugin?.actions?.forEach { load(it, null, additions) }
        additions.forEach { (groupId, action) -> (getAction(groupId) as? DefaultActionGroup)?.add(action) }
    }

    private fun load(element: org.jdom2.Element, parent: DefaultActionGroup?, additions: MutableList<Pair<String, AnAction>>) {
        if (element.name == "separator") parent?.addSeparator()
        if (element.name == "reference") getAction(element.getAttributeValue("ref"))?.let { parent?.add(it) }
        val action: AnAction = when (element.name) {
            "action" -> try {
                Class.forName(element.getAttributeValue("class")).getDeclaredConstructor().newInstance() as AnAction
            } catch (e: Throwable) {
                System.err.println("Skipping action ${element.getAttributeValue("id")}: ${e.cause ?: e}")
                return
            }
            "group" -> DefaultActionGroup(element.getAttributeValue("popup") == "true")
            else -> return
        }
        element.getAttributeValue("text")?.let { action.templatePresentation.text = it }
        registerAction(element.getAttributeValue("id"), action)
        parent?.add(action)
        element.getChildren("add-to-group").forEach { additions += it.getAttributeValue("group-id") to action }
        if (action is DefaultActionGroup) element.children.forEach { load(it, action, additions) }
    }

    fun getAction(actionId: String): AnAction? = actions[actionId]

    fun getId(action: AnAction): String? = actions.entries.firstOrNull { it.value === action }?.key

    fun registerAction(actionId: String, action: AnAction) {
        actions[actionId] = action
    }

    /** A popup menu of [group]; an item acts for the project of the component the menu is shown on. */
    fun createActionPopupMenu(place: String, group: ActionGroup): ActionPopupMenu {
        val menu = JPopupMenu()
        fill(menu, group) { DataManager.getInstance().getDataContext(menu.invoker).getData("project") as Project? }
        return ActionPopupMenu(menu)
    }

    /** Adds the children of [group] to [menu] as items that perform their action for [project]. */
    fun fill(menu: JComponent, group: ActionGroup, project: () -> Project?) {
        for (child in group.getChildren(null)) when {
            child is Separator -> menu.add(JPopupMenu.Separator())
            child is ActionGroup && child.isPopup -> menu.add(JMenu(child.templatePresentation.text).also { fill(it, child, project) })
            child is ActionGroup -> fill(menu, child, project)
            else -> menu.add(JMenuItem(child.templatePresentation.text ?: getId(child)).apply {
                addActionListener { performAction(project(), child) }
            })
        }
    }

    /**
     * Calls [action]'s update() with a fresh event for [project], then, if the presentation is enabled and visible,
     * actionPerformed(); returns whether it was performed. Menu items come here; call it on the EDT.
     */
    fun performAction(project: Project?, action: AnAction): Boolean {
        val event = AnActionEvent(SimpleDataContext.getProjectContext(project), action.templatePresentation.clone())
        try {
            action.update(event)
            if (!event.presentation.isEnabledAndVisible) return false
            action.actionPerformed(event)
        } catch (e: Exception) {
            LOG.error("Action ${getId(action) ?: action} failed", e)
        }
        return true
    }

    companion object {
        private val LOG = Logger.getInstance(ActionManager::class.java)

        @JvmStatic
        fun getInstance(): ActionManager = ApplicationManager.getApplication().getService(ActionManager::class.java)
    }
}
