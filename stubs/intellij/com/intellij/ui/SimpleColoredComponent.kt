// Stand-in for the IntelliJ Platform's com.intellij.ui.SimpleColoredComponent (see README: stubs/intellij).
package com.intellij.ui

import java.awt.FlowLayout
import javax.swing.JLabel
import javax.swing.JPanel

/** A row of text fragments, each with its own style and color. */
open class SimpleColoredComponent : JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)) {
    init { isOpaque = false }

    fun append(fragment: String, attributes: SimpleTextAttributes = SimpleTextAttributes.REGULAR_ATTRIBUTES) {
        add(JLabel(fragment).apply {
            font = font.deriveFont(attributes.style)
            attributes.fgColor?.let { foreground = it }
        })
    }

    fun clear() = removeAll()
}
