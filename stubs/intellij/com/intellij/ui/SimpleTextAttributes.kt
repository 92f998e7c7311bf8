// Stand-in for the IntelliJ Platform's com.intellij.ui.SimpleTextAttributes (see README: stubs/intellij).
package com.intellij.ui

import java.awt.Color

/** A font style (java.awt.Font style bits) and an optional text color. */
class SimpleTextAttributes(val style: Int, val fgColor: Color?) {
    companion object {
        const val STYLE_BOLD = 1
        @JvmField val REGULAR_ATTRIBUTES = SimpleTextAttributes(0, null)
    }
}
