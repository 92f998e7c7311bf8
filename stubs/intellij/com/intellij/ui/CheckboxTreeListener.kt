// Stand-in for the IntelliJ Platform's com.intellij.ui.CheckboxTreeListener (see README: stubs/intellij).
package com.intellij.ui

/** Told when the user ticks or clears a node of a [CheckboxTree]. */
interface CheckboxTreeListener {
    fun nodeStateChanged(node: CheckedTreeNode) {}
}
