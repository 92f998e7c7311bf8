// Stand-in for the IntelliJ Platform's com.intellij.ui.OnePixelSplitter (see README: stubs/intellij).
package com.intellij.ui

import javax.swing.JComponent
import javax.swing.JSplitPane

/** A split pane with a thin divider, placed at [proportion] of its size when first laid out. */
open class OnePixelSplitter(vertical: Boolean) :
    JSplitPane(if (vertical) VERTICAL_SPLIT else HORIZONTAL_SPLIT) {
    private var placed = false
    var proportion = 0.5f
        set(value) { field = value; resizeWeight = value.toDouble() }

    init {
        dividerSize = 1
        resizeWeight = 0.5
    }

    fun setFirstComponent(component: JComponent?) = setLeftComponent(component)
    fun setSecondComponent(component: JComponent?) = setRightComponent(component)

    override fun doLayout() {
        if (!placed && width > 0) {
            placed = true
            setDividerLocation(proportion.toDouble())
        }
        super.doLayout()
    }
}
