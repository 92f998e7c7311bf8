// Stand-in for the IntelliJ Platform's com.intellij.ui.components.JBTextArea (see README: stubs/intellij).
package com.intellij.ui.components

import com.intellij.util.ui.StatusText
import java.awt.Graphics
import javax.swing.JTextArea

/** A JTextArea that shows [emptyText] while it holds no text. */
open class JBTextArea : JTextArea() {
    val emptyText = StatusText()

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        if (document.length == 0) emptyText.paint(this, g)
    }
}
