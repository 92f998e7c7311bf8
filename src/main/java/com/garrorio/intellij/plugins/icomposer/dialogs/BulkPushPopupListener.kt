/*
 * Enables the popup's error-details item only when the selected table row is a file row whose push
 * status reads Failed. The check runs again each time the popup is about to open.
 */
package com.garrorio.intellij.plugins.icomposer.dialogs

import com.intellij.ui.table.JBTable
import javax.swing.JMenuItem
import javax.swing.event.PopupMenuEvent
import javax.swing.event.PopupMenuListener

internal class BulkPushPopupListener(
    private val table: JBTable,
    private val dialog: BulkPushDialog,
    private val viewErrorItem: JMenuItem
) : PopupMenuListener {
    
    override fun popupMenuWillBecomeVisible(e: PopupMenuEvent?) {
        val selectedRow = table.selectedRow
        // A group header, or any row that yields no File, leaves the status empty, which disables
        // the item.
        val status = (dialog.tableModel.getRowSafe(selectedRow) as? BulkPushDialog.Row.File)
            ?.data?.pushStatus ?: ""
        val isFailed = status.equals("Failed", ignoreCase = true)
        viewErrorItem.isEnabled = isFailed
    }
    
    override fun popupMenuWillBecomeInvisible(e: PopupMenuEvent?) {
        // No action needed
    }
    
    override fun popupMenuCanceled(e: PopupMenuEvent?) {
        // No action needed
    }
}
