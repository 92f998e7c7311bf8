// Stand-in for the IntelliJ Platform's com.intellij.ui.CheckboxTree (see README: stubs/intellij).
package com.intellij.ui

import java.awt.BorderLayout
import java.awt.Component
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JCheckBox
import javax.swing.JPanel
import javax.swing.JTree
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreeCellRenderer

/** A JTree of [CheckedTreeNode]s; a click on a node's check box flips it and tells the listeners. */
open class CheckboxTree(renderer: CheckboxTreeCellRenderer, root: CheckedTreeNode) : JTree(DefaultTreeModel(root)) {
    private val listeners = mutableListOf<CheckboxTreeListener>()

    init {
        setCellRenderer(renderer) // the setter, not JTree's field, so the tree UI draws with it
        addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) {
                val row = getRowForLocation(e.x, e.y)
                if (row < 0 || e.x > getRowBounds(row).x + renderer.checkbox.preferredSize.width) return
                val node = getPathForRow(row).lastPathComponent as? CheckedTreeNode ?: return
                node.isChecked = !node.isChecked
                listeners.forEach { it.nodeStateChanged(node) }
                repaint()
            }
        })
    }

    fun addCheckboxTreeListener(listener: CheckboxTreeListener) {
        listeners.add(listener)
    }

    /** Draws a check box followed by [textRenderer], which [customizeRenderer] fills for each node. */
    open class CheckboxTreeCellRenderer : JPanel(BorderLayout()), TreeCellRenderer {
        val checkbox = JCheckBox().apply { isOpaque = false }
        val textRenderer = SimpleColoredComponent()

        init {
            isOpaque = false
            add(checkbox, BorderLayout.WEST)
            add(textRenderer, BorderLayout.CENTER)
        }

        open fun customizeRenderer(
            tree: JTree, value: Any, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean
        ) {}

        override fun getTreeCellRendererComponent(
            tree: JTree, value: Any, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean
        ): Component {
            textRenderer.clear()
            checkbox.isSelected = (value as? CheckedTreeNode)?.isChecked ?: false
            customizeRenderer(tree, value, selected, expanded, leaf, row, hasFocus)
            return this
        }
    }
}
