// Stand-in for the IntelliJ Platform's com.intellij.util.ui.StatusText (see README: stubs/intellij).
package com.intellij.util.ui

import java.awt.Color
import java.awt.Graphics
import javax.swing.JComponent

/** The gray hint a component shows while it is empty. */
class StatusText {
    var text = ""

    /** Draws the hint at the top left of [owner]. */
    fun paint(owner: JComponent, g: Graphics) {
        g.color = Color.GRAY
        g.font = owner.font
        g.drawString(text, owner.insets.left + 2, owner.insets.top + g.fontMetrics.ascent)
    }
}
