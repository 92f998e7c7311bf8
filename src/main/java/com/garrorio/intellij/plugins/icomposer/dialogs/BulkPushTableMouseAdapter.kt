/*
 * Handles mouse input on the bulk-push table. Presses and releases select the row under the cursor
 * and show the popup when the event is the platform's popup trigger. Clicks toggle group headers
 * or open a file row. Both press and release are checked because platforms fire the trigger on
 * either one.
 */
package com.garrorio.intellij.plugins.icomposer.dialogs

import com.intellij.ui.table.JBTable
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JPopupMenu

internal class BulkPushTableMouseAdapter(
    private val table: JBTable,
    private val popup: JPopupMenu,
    private val dialog: BulkPushDialog
) : MouseAdapter() {
    
    private fun maybeShowPopup(e: MouseEvent) {
        val rowAtPoint = table.rowAtPoint(e.point)
        if (rowAtPoint >= 0) {
            table.setRowSelectionInterval(rowAtPoint, rowAtPoint)
        }
        if (e.isPopupTrigger) {
            popup.show(table, e.x, e.y)
        }
    }
    
    override fun mousePressed(e: MouseEvent) {
        maybeShowPopup(e)
    }
    
    override fun mouseReleased(e: MouseEvent) {
        maybeShowPopup(e)
    }
    
    override fun mouseClicked(e: MouseEvent) {
        val row = table.rowAtPoint(e.point)
        if (row < 0) return
        val modelRow = dialog.tableModel.getRowSafe(row)
        if (modelRow is BulkPushDialog.Row.GroupHeader) {
            // A single click in column 0 of a header does nothing. A click in any other column
            // flips expansion, saves the new state in groupExpanded, and then rebuilds the visible
            // rows.
            if (e.clickCount == 1 && table.columnAtPoint(e.point) == 0) {
                return
            }
            if (e.clickCount == 1 && table.columnAtPoint(e.point) != 0) {
                modelRow.expanded = !modelRow.expanded
                dialog.groupExpanded[modelRow.group] = modelRow.expanded
                dialog.rebuildVisibleRows()
            }
            return
        }
        if (e.clickCount == 2 && modelRow is BulkPushDialog.Row.File) {
            val fileRow = modelRow.data
            if (fileRow.pushStatus.equals("Failed", ignoreCase = true)) {
                dialog.showErrorDetailsDialog(fileRow)
            } else {
                dialog.openFileInEditor(fileRow.filePath)
            }
        }
    }
}
