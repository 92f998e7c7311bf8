/*
 * Builds a JTree from IDE action groups looked up by id and makes a double-click invoke the
 * underlying action. A listed group becomes a top-level node unless it is a child of another
 * listed group, and nodeFor then walks each group recursively. ActionNode keeps the AnAction
 * beside its display text, so the click handler can reach it. perform gives the action an event
 * with the project's data context and respects the action's own update before running it.
 */
package com.garrorio.intellij.plugins.icomposer.toolWindow

import com.garrorio.intellij.plugins.icomposer.actions.ActionGroupIds
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBScrollPane
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode

/**
 * The main tool window's content: a tree of the plugin's action groups (ActionGroupIds) and their
 * actions. Double-clicking an action performs it for the project, as the IDE's menus do.
 */
class IComposerTreePanel(private val project: Project) {

    private class ActionNode(val action: AnAction, text: String) : DefaultMutableTreeNode(text)

    val component: JComponent

    init {
        val ids = listOf(
            ActionGroupIds.ICOMPOSER_ACTIONS,
            ActionGroupIds.ICOMPOSER_RELOAD_GROUP,
            ActionGroupIds.ICOMPOSER_PUSH_GROUP,
            ActionGroupIds.ICOMPOSER_LOAD_GROUP,
            ActionGroupIds.ICOMPOSER_API_GROUP,
            ActionGroupIds.ICOMPOSER_EDITOR_POPUP_GROUP
        )
        // An id the ActionManager does not know, or one that names a plain action, maps to null
        // and is skipped below.
        val groups = ids.associateWith { ActionManager.getInstance().getAction(it) as? ActionGroup }
        // A group that sits inside another listed group is shown there only.
        val nested = groups.values.filterNotNull().flatMap { it.getChildren(null).toList() }.toSet()
        val root = DefaultMutableTreeNode("iComposer")
        groups.forEach { (id, group) -> if (group != null && group !in nested) root.add(nodeFor(group, id)) }
        val tree = JTree(root).apply { isRootVisible = false; showsRootHandles = true }
        // Expanding a row adds its children as new rows, and rowCount is read again on each pass,
        // so the loop expands every nested level.
        var row = 0
        while (row < tree.rowCount) tree.expandRow(row++)
        tree.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                if (e.clickCount != 2) return
                val node = tree.getPathForLocation(e.x, e.y)?.lastPathComponent as? ActionNode ?: return
                // A double-click on a group node is left to the tree's default expand and
                // collapse; only non-group actions are performed.
                if (node.action !is ActionGroup) perform(node.action, e)
            }
        })
        component = JBScrollPane(tree)
    }

    private fun nodeFor(action: AnAction, fallbackText: String): ActionNode {
        // Uses the action's presentation text, or else the fallback: the group id at the top
        // level, and the ActionManager id, or an empty string, for children.
        val node = ActionNode(action, action.templatePresentation.text ?: fallbackText)
        if (action is ActionGroup) {
            action.getChildren(null).filterNot { it is Separator }
                .forEach { node.add(nodeFor(it, ActionManager.getInstance().getId(it) ?: "")) }
        }
        return node
    }

    private fun perform(action: AnAction, e: MouseEvent) {
        val event = AnActionEvent.createFromAnAction(
            action, e, ActionPlaces.TOOLWINDOW_CONTENT, SimpleDataContext.getProjectContext(project)
        )
        // update runs first, so an action that is disabled or hidden in this context is not
        // performed, as in a menu.
        action.update(event)
        if (event.presentation.isEnabledAndVisible) action.actionPerformed(event)
    }
}
