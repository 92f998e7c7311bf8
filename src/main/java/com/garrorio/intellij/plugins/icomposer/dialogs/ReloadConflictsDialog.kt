/*
 * Shows a dialog that lists reload conflicts in a sortable table, so each file can be resolved by
 * keeping the local copy or overwriting it with the remote content. Row selection, the two side
 * buttons and a double-click diff dialog all lead into one handler. That handler records base
 * hashes through the project's hash service, bumps a counter and removes the row from the table
 * model. Because sorting reorders the view, every action converts view rows to model rows before
 * reading or removing items. The counters and initialCount can be read once the dialog closes, to
 * see how many conflicts were resolved and how.
 */
package com.garrorio.intellij.plugins.icomposer.dialogs

import com.garrorio.intellij.plugins.icomposer.models.ReloadConflictItem
import com.garrorio.intellij.plugins.icomposer.services.IComposerProjectService
import com.garrorio.intellij.plugins.icomposer.utils.HashUtils
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.ui.OnePixelSplitter
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.table.JBTable
import com.intellij.util.ui.JBUI

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.io.File

import javax.swing.Action
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.ListSelectionModel
import javax.swing.SwingUtilities
import javax.swing.table.AbstractTableModel

/**
 * Dialog for resolving reload conflicts between local files and their remote versions.
 */
class ReloadConflictsDialog(
    private val project: Project,
    conflicts: List<ReloadConflictItem>
) : DialogWrapper(project) {

    /**
     * Resolved once per dialog; used for hash updates and for error notifications when an accept
     * fails.
     */
    private val projectService: IComposerProjectService = project.getService(IComposerProjectService::class.java)
    private val hashService = projectService.hashService

    /**
     * toMutableList makes a new list, so removing resolved rows never changes the caller's list.
     */
    private val tableModel = ConflictsTableModel(conflicts.toMutableList())
    private val table = JBTable(tableModel)

    private val btnAcceptLocal = JButton("Accept Local")
    private val btnAcceptRemote = JButton("Accept Remote")

    /**
     * Incremented only after the hash update succeeds, so a failed accept leaves both counters
     * unchanged.
     */
    var keptLocalCount: Int = 0
        private set
    var appliedRemoteCount: Int = 0
        private set

    init {
        title = "Reload Conflicts"
        // DialogWrapper.init() calls createCenterPanel, so the table and buttons declared above
        // must already be initialised, which property order guarantees.
        init()
        setSize(960, 600)
    }

    /**
     * Builds the button column that the splitter shows beside the table.
     */
    private fun buildRightPanel(): JComponent {
        val rightPanel = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            border = JBUI.Borders.empty(0, 12, 0, 0)
            // A preferred height of 0 leaves the column's height to the splitter, and the width is
            // scaled for HiDPI.
            preferredSize = Dimension(JBUI.scale(160), 0)
            minimumSize = Dimension(JBUI.scale(140), 0)
        }
        // Give both buttons the same size, stretching horizontally within the column
        val equalW = maxOf(btnAcceptLocal.preferredSize.width, btnAcceptRemote.preferredSize.width)
        val equalH = maxOf(btnAcceptLocal.preferredSize.height, btnAcceptRemote.preferredSize.height)
        listOf(btnAcceptLocal, btnAcceptRemote).forEach { b ->
            b.preferredSize = Dimension(equalW, equalH)
            // BoxLayout stretches a component only up to its maximum size, so an unbounded width
            // lets both buttons fill the column while their height stays fixed.
            b.maximumSize = Dimension(Int.MAX_VALUE, equalH)
            b.alignmentX = Component.CENTER_ALIGNMENT
        }
        rightPanel.add(btnAcceptLocal)
        rightPanel.add(Box.createVerticalStrut(JBUI.scale(8)))
        rightPanel.add(btnAcceptRemote)
        // The glue takes up the leftover height, which keeps the buttons at the top.
        rightPanel.add(Box.createVerticalGlue())
        return rightPanel
    }

    override fun createCenterPanel(): JComponent {
        val root = JPanel(BorderLayout())
        root.border = JBUI.Borders.empty(12)
        root.preferredSize = Dimension(960, 560)
        // Add top spacing for visual balance
        root.add(Box.createVerticalStrut(JBUI.scale(16)), BorderLayout.NORTH)

        table.setShowGrid(false)
        table.setAutoCreateRowSorter(true)
        table.selectionModel.selectionMode = ListSelectionModel.SINGLE_SELECTION
        // Make single-click select rows and open diff on double-click
        table.addMouseListener(object : java.awt.event.MouseAdapter() {
            override fun mouseClicked(e: java.awt.event.MouseEvent) {
                // Right or middle clicks fall through untouched, so the selection does not change.
                if (!SwingUtilities.isLeftMouseButton(e)) return
                val row = table.rowAtPoint(e.point)
                if (row >= 0) {
                    // Selecting on the first click means the double-clicked row is also the
                    // selected one, which keeps the button state in line.
                    table.setRowSelectionInterval(row, row)
                }
                if (e.clickCount == 2 && row >= 0) {
                    openDiffForRow(row)
                }
            }
        })
        // The buttons are enabled only while a row is selected; the call just after sets the
        // starting state, disabled, since no row is selected yet.
        table.selectionModel.addListSelectionListener { updateButtonsState() }
        updateButtonsState()

        btnAcceptLocal.addActionListener { acceptSelected(isLocal = true) }
        btnAcceptRemote.addActionListener { acceptSelected(isLocal = false) }

        val rightPanel = JPanel(GridBagLayout()).apply {
            border = JBUI.Borders.empty(0, 12, 0, 0)
        }
        // Make both buttons the same size (width and height) based on the longer text to keep them visually aligned
        val prefLocal = btnAcceptLocal.preferredSize
        val prefRemote = btnAcceptRemote.preferredSize
        val equalWidth = maxOf(prefLocal.width, prefRemote.width)
        val equalHeight = maxOf(prefLocal.height, prefRemote.height)
        btnAcceptLocal.preferredSize = Dimension(equalWidth, equalHeight)
        btnAcceptRemote.preferredSize = Dimension(equalWidth, equalHeight)

        val gbc = GridBagConstraints().apply {
            gridx = 0
            gridy = 0
            anchor = GridBagConstraints.NORTHWEST
            fill = GridBagConstraints.NONE
            weightx = 0.0
            weighty = 0.0
            insets = JBUI.insets(0, 0, 8, 0)
        }
        rightPanel.add(btnAcceptLocal, gbc)
        gbc.gridy = 1
        gbc.insets = JBUI.insets(0)
        rightPanel.add(btnAcceptRemote, gbc)
        // filler to push up
        gbc.gridy = 2
        gbc.weightx = 1.0
        gbc.weighty = 1.0
        gbc.fill = GridBagConstraints.BOTH
        rightPanel.add(Box.createGlue(), gbc)

        val splitter = OnePixelSplitter(false).apply {
            // The table takes about 88 percent of the width, e.g. about 845 of 960 pixels.
            proportion = 0.88f
            setFirstComponent(JBScrollPane(table))
            setSecondComponent(buildRightPanel())
        }
        root.add(splitter, BorderLayout.CENTER)
        return root
    }

    override fun createActions(): Array<Action> {
        // Close is the only footer action because each conflict is resolved row by row, not
        // confirmed all at once.
        cancelAction.putValue(Action.NAME, "Close")
        return arrayOf(cancelAction)
    }

    /**
     * Fixed at construction, so comparing it with the two counters shows how many conflicts were
     * left open.
     */
    val initialCount: Int
        get() = tableModel.initialCount

    private fun updateButtonsState() {
        val hasSel = table.selectedRow >= 0
        btnAcceptLocal.isEnabled = hasSel
        btnAcceptRemote.isEnabled = hasSel
    }

    private fun openDiffForRow(viewRow: Int) {
        // The sorter may reorder rows, so the view index must be mapped before reading the model.
        val modelRow = table.convertRowIndexToModel(viewRow)
        val item = tableModel.getItem(modelRow)
        // A missing or unreadable file gives empty local text, so the diff shows the whole remote
        // content as new.
        val localText = runCatching {
            val file = File(item.absolutePath)
            if (file.exists()) file.readText(Charsets.UTF_8) else ""
        }.getOrDefault("")
        val diff = ConflictDiffDialog(
            project = project,
            entityName = item.name,
            localContent = localText,
            remoteContent = item.remoteContent,
            onAcceptLocal = { handleAccept(item, modelRow, isLocal = true) },
            onAcceptRemote = { handleAccept(item, modelRow, isLocal = false) }
        )
        diff.show()
    }

    private fun acceptSelected(isLocal: Boolean) {
        val viewRow = table.selectedRow
        if (viewRow < 0) return
        val modelRow = table.convertRowIndexToModel(viewRow)
        val item = tableModel.getItem(modelRow)
        handleAccept(item, modelRow, isLocal)
    }

    private fun handleAccept(item: ReloadConflictItem, modelRow: Int, isLocal: Boolean) {
        if (isLocal) {
            // Keep local; update base hashes
            val file = File(item.absolutePath)
            // Hashing failure yields null, and the base hashes are still updated with it.
            val localMd5 = runCatching { HashUtils.calculateMD5(file) }.getOrNull()
            try {
                // The remote MD5 becomes the new base, the type is lowercased and the usage level
                // is passed along.
                hashService.updateBaseHashes(file, item.remoteMd5, localMd5, item.type.lowercase(), null, item.recordUsage)
                keptLocalCount++
                tableModel.removeAt(modelRow)
                updateButtonsState()
            } catch (e: Exception) {
                projectService.showErrorNotification("Failed to accept local for ${item.relativePath}: ${e.message}", e)
            }
        } else {
            // Overwrite local with remote content and update hashes
            try {
                val file = File(item.absolutePath)
                // Creates any missing parent folders so that a file deleted locally can be written
                // again.
                file.parentFile?.mkdirs()
                file.writeText(item.remoteContent)
                // Force-refresh the affected file and reload its document to reflect changes immediately
                try {
                    // VFS refresh and document reload errors are swallowed, so a successful disk
                    // write still counts as applied.
                    val vFile = LocalFileSystem.getInstance().findFileByPath(item.absolutePath)
                    if (vFile != null) {
                        VfsUtil.markDirtyAndRefresh(false, false, false, vFile)
                        FileDocumentManager.getInstance().reloadFiles(vFile)
                    }
                } catch (e: Exception) { /* ignore */ }
                // The hash is taken from the remote string rather than by rereading the file,
                // which matches the file only if writeText stored the same bytes.
                val localAfter = HashUtils.calculateMD5(item.remoteContent)
                hashService.updateBaseHashes(file, item.remoteMd5, localAfter, item.type.lowercase(), null, item.recordUsage)
                appliedRemoteCount++
                tableModel.removeAt(modelRow)
                updateButtonsState()
            } catch (e: Exception) {
                projectService.showErrorNotification("Failed to accept remote for ${item.relativePath}: ${e.message}", e)
            }
        }
    }

    private class ConflictsTableModel(
        items: MutableList<ReloadConflictItem>
    ) : AbstractTableModel() {

        /**
         * The index of each name here matches the branch for that column in getValueAt.
         */
        private val columns = arrayOf("Type", "Level", "Group", "Name", "Path")

        private val items: MutableList<ReloadConflictItem> = items
        /**
         * Taken from the list size before any removals, e.g. 7 even after 3 rows are resolved.
         */
        val initialCount: Int = items.size

        override fun getRowCount(): Int = items.size
        override fun getColumnCount(): Int = columns.size
        override fun getColumnName(column: Int): String = columns[column]
        override fun getColumnClass(columnIndex: Int): Class<*> = String::class.java
        override fun isCellEditable(rowIndex: Int, columnIndex: Int): Boolean = false

        override fun getValueAt(rowIndex: Int, columnIndex: Int): Any {
            val item = items[rowIndex]
            return when (columnIndex) {
                0 -> item.type
                // Usage codes 2 to 5 get names; any other code is shown as its number, e.g. 1
                // shows as "1".
                1 -> when (item.recordUsage) {
                    2 -> "Platform"
                    3 -> "BusinessCore"
                    4 -> "BusinessRegion"
                    5 -> "Tenant"
                    else -> item.recordUsage.toString()
                }
                2 -> item.groupCode
                3 -> item.name
                4 -> item.relativePath
                else -> ""
            }
        }

        fun getItem(modelRow: Int): ReloadConflictItem = items[modelRow]

        fun removeAt(modelRow: Int) {
            items.removeAt(modelRow)
            // Tells the table and its row sorter to drop the row; rows after it shift down by one
            // index.
            fireTableRowsDeleted(modelRow, modelRow)
        }
    }
}
