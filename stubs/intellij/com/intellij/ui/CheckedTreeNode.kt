// Stand-in for the IntelliJ Platform's com.intellij.ui.CheckedTreeNode (see README: stubs/intellij).
package com.intellij.ui

import javax.swing.tree.DefaultMutableTreeNode

/** A tree node with a check box state. */
open class CheckedTreeNode(userObject: Any?) : DefaultMutableTreeNode(userObject) {
    var isChecked = true
}
