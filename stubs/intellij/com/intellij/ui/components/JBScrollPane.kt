// Stand-in for the IntelliJ Platform's com.intellij.ui.components.JBScrollPane (see README: stubs/intellij).
package com.intellij.ui.components

import java.awt.Component
import javax.swing.JScrollPane
import javax.swing.ScrollPaneConstants

/**
 * In this stub this is a plain JScrollPane, without the platform's own scroll bars.
 */
open class JBScrollPane(view: Component?) : JScrollPane(view) {
    companion object {
        const val VERTICAL_SCROLLBAR_AS_NEEDED = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
        const val HORIZONTAL_SCROLLBAR_NEVER = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
    }
}
