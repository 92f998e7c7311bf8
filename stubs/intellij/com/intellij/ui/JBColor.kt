// Stand-in for the IntelliJ Platform's com.intellij.ui.JBColor (see README: stubs/intellij).
package com.intellij.ui

import java.awt.Color

/** A color with a variant for dark themes; the stand-in has only the light theme, so it is the regular color. */
class JBColor(regular: Color, @Suppress("UNUSED_PARAMETER") dark: Color) : Color(regular.rgb, true) {
    constructor(rgb: Int, darkRgb: Int) : this(Color(rgb), Color(darkRgb))

    companion object {
        @JvmField val GRAY = JBColor(Color.GRAY, Color.GRAY)
        @JvmField val GREEN = JBColor(Color.GREEN, Color.GREEN)
        @JvmField val BLUE = JBColor(Color.BLUE, Color.BLUE)
        @JvmField val RED = JBColor(Color.RED, Color.RED)

        @JvmStatic
        fun border(): Color = JBColor(0xD1D1D1, 0x323232)
    }
}
