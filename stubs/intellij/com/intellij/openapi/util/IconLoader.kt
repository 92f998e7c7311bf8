// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.IconLoader (see README: stubs/intellij).
package com.intellij.openapi.util

import java.awt.image.BufferedImage
import javax.swing.Icon
import javax.swing.ImageIcon

object IconLoader {
    /** The image at resource [path] of [aClass]; a blank 16x16 icon when there is none. */
    @JvmStatic
    fun getIcon(path: String, aClass: Class<*>): Icon =
        aClass.getResource(path)?.let { ImageIcon(it) } ?: ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB))
}
