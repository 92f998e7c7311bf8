// Stand-in for the IntelliJ Platform's com.intellij.ui.table.JBTable (see README: stubs/intellij).
package com.intellij.ui.table

import javax.swing.JTable
import javax.swing.table.TableModel

open class JBTable(model: TableModel) : JTable(model) {
    /** Whether both grid line directions are drawn. */
    var showGrid: Boolean
        @JvmName("isShowGrid") get() = showHorizontalLines && showVerticalLines
        @JvmName("changeShowGrid") set(value) = setShowGrid(value)
}
