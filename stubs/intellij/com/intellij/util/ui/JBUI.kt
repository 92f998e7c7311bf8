// Stand-in for the IntelliJ Platform's com.intellij.util.ui.JBUI (see README: stubs/intellij).
package com.intellij.util.ui

import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import java.awt.Insets
import javax.swing.BorderFactory
import javax.swing.UIManager
import javax.swing.border.Border

/** Sizes, insets, borders and fonts; the stand-in does not scale (scale factor 1). */
object JBUI {
    /**
     * IntelliJ's scale(10) gives 20 at 200% IDE zoom, but this stub returns its argument
     * unchanged, so scale(10) is always 10.
     */
    @JvmStatic fun scale(i: Int): Int = i
    @JvmStatic fun size(width: Int, height: Int) = Dimension(width, height)
    @JvmStatic fun insets(all: Int) = Insets(all, all, all, all)
    @JvmStatic fun insets(top: Int, left: Int, bottom: Int, right: Int) = Insets(top, left, bottom, right)

    object Borders {
        @JvmStatic fun empty(all: Int): Border = empty(all, all, all, all)
        @JvmStatic fun empty(topBottom: Int, leftRight: Int): Border = empty(topBottom, leftRight, topBottom, leftRight)
        @JvmStatic fun empty(top: Int, left: Int, bottom: Int, right: Int): Border =
            BorderFactory.createEmptyBorder(top, left, bottom, right)
        @JvmStatic fun emptyTop(offset: Int): Border = empty(offset, 0, 0, 0)
        @JvmStatic fun emptyBottom(offset: Int): Border = empty(0, 0, offset, 0)
        @JvmStatic fun customLine(color: Color, thickness: Int): Border = BorderFactory.createLineBorder(color, thickness)
    }

    object Fonts {
        @JvmStatic fun label(): Font = UIManager.getFont("Label.font")
    }
}
