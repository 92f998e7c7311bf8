// Stand-in for the IntelliJ Platform's com.intellij.ui.components.JBList (see README: stubs/intellij).
package com.intellij.ui.components

import com.intellij.util.ui.StatusText
import java.awt.Graphics
import javax.swing.JList

/** A JList that shows [emptyText] while its model is empty. */
open class JBList<T> : JList<T>() {
    val emptyText = StatusText()

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        if (model.size == 0) emptyText.paint(this, g)
    }
}
