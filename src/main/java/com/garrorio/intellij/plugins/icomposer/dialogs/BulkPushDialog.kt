/*
 * Lists the files of a `BulkPushLoadResult` grouped by their group, lets the user tick them, and
 * pushes the ticked ones to the Dev or Portal environment through `BulkPushService` in a
 * background task. Loaded items become `allFileRows`, `rebuildVisibleRows` flattens them into
 * `visibleRows` of group headers and file rows for the current view, and `FileTableModel` and the
 * renderers read `visibleRows` and the path set `selectedFiles` directly. A push saves open
 * documents, moves `currentState` to PUSHING, and runs `performBulkPush` in a
 * `Task.Backgroundable`. Per-file callbacks are posted back to the EDT to update the table. On
 * success the state becomes COMPLETED, failed files are reselected and baseline hashes advance for
 * pushed files. `currentState` goes from INITIAL to PUSHING to COMPLETED and then alternates
 * between PUSHING and COMPLETED, and `updateActionsForState` derives every button's name, enabled
 * flag and visibility from it.
 */
package com.garrorio.intellij.plugins.icomposer.dialogs

import com.garrorio.intellij.plugins.icomposer.models.BulkPushDiffStatus
import com.garrorio.intellij.plugins.icomposer.models.BulkPushFileItem
import com.garrorio.intellij.plugins.icomposer.models.BulkPushLoadResult
import com.garrorio.intellij.plugins.icomposer.services.BulkPushService
import com.garrorio.intellij.plugins.icomposer.services.IComposerProjectService
import com.garrorio.intellij.plugins.icomposer.utils.HashUtils
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.table.JBTable
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.Font
import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.ButtonGroup
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.JToggleButton
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.table.AbstractTableModel
import javax.swing.table.DefaultTableCellRenderer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * 批量推送对话框，提供文件列表展示、批量推送及结果反馈。
 *
 * 支持全选/反选、批量推送操作以及详细的错误信息查看。
 */
class BulkPushDialog(
    private val project: Project,
    private val loadResult: BulkPushLoadResult,
    private val projectService: IComposerProjectService
) : DialogWrapper(project) {

    internal val LOG: Logger = Logger.getInstance(BulkPushDialog::class.java)

    /**
     * `fileTable`, `tableModel`, `mainContentPanel` and `envCombo` are assigned while `init()`
     * builds the center panel, so only code that runs after `init()` may touch them without an
     * `isInitialized` check.
     */
    private lateinit var fileTable: JBTable
    internal lateinit var tableModel: FileTableModel
    private val statusLabel = JBLabel()
    private lateinit var mainContentPanel: JPanel
    private lateinit var envCombo: JComboBox<String>

    /**
     * Relative paths of ticked files, shared by the model, the renderers, the status label and the
     * push. It may hold paths whose rows are currently hidden by the view mode or a collapsed
     * group, so every consumer filters it again by view mode.
     */
    private val selectedFiles = mutableSetOf<String>()
    private val bulkPushService = BulkPushService(projectService)
    /**
     * Dispatchers.IO scope whose active flag feeds `shouldStop` in `performBulkPush`. `dispose`
     * cancels it, which asks a running push to stop.
     */
    private val uiScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * One row per loaded item, in load order, built once in `init`. Rows are later changed in
     * place (`pushStatus`, `message`, and the item's `diffStatus`), never replaced.
     */
    private var allFileRows: List<FileRow> = emptyList()
    /**
     * Flattened rows the table model indexes by row number; `rebuildVisibleRows` replaces the
     * whole list rather than editing it.
     */
    private var visibleRows: MutableList<Row> = mutableListOf()
    /**
     * Keyed by relative path. `onMessageUpdated` stores every message the service reports here,
     * not only failures, and `showErrorDetailsDialog` reads it back.
     */
    private val failedResponses: MutableMap<String, String> = mutableMapOf()

    /**
     * Created on demand by `ensureActionsInitialized`, because both `createActions` and
     * `updateActionsForState` need them and either may run first.
     */
    private lateinit var bulkPushAction: Action
    private lateinit var forceBulkPushAction: Action

    /**
     * INITIAL until the first push, PUSHING while the background task runs, and COMPLETED after it
     * ends, even when it ends with an exception. A later retry moves it between PUSHING and
     * COMPLETED again.
     */
    internal var currentState = PushState.INITIAL
    /**
     * Starts as CHANGED_ONLY to match the preselected "Changed Only" toggle.
     */
    private var viewMode = ViewMode.CHANGED_ONLY
    /**
     * TEST corresponds to the combo's first entry "Dev", which is shown first.
     */
    private var targetEnvironment = TargetEnvironment.TEST
    /**
     * Expanded flag per group. `rebuildVisibleRows` fills missing groups with true, and entries
     * survive rebuilds, so a collapsed group stays collapsed across view and environment switches.
     */
    internal val groupExpanded = mutableMapOf<String, Boolean>()

    init {
        // Rows must exist before `init()`, because `init()` builds the table panel, whose
        // `selectAllFiles(true)` reads `visibleRows`.
        allFileRows = prepareAllFileRows()
        rebuildVisibleRows()
        init()
        setSize(980, 560)
        // Deferred so the button panel exists by then. Passing false, false hides the force-push
        // button until a completed push has failures.
        SwingUtilities.invokeLater {
            updateForceBulkPushButton(false, false)
        }
    }

    /**
     * The title panel is built before the table panel, so `envCombo` and `statusLabel` are placed
     * before `createTablePanel` calls `selectAllFiles`, which updates the label.
     */
    override fun createCenterPanel(): JComponent {
        val panel = JPanel(BorderLayout())
        panel.preferredSize = Dimension(900, 500)
        panel.border = JBUI.Borders.empty(10)

        mainContentPanel = JPanel(BorderLayout())
        val titlePanel = createTitlePanel()
        mainContentPanel.add(titlePanel, BorderLayout.NORTH)
        val tablePanel = createTablePanel()
        mainContentPanel.add(tablePanel, BorderLayout.CENTER)
        panel.add(mainContentPanel, BorderLayout.CENTER)

        return panel
    }

    /**
     * These labels are also the strings `PushStatusCellRenderer` colours, so renaming one changes
     * its colour to the default.
     */
    private fun diffStatusLabel(status: BulkPushDiffStatus): String = when (status) {
        BulkPushDiffStatus.CHANGED -> "Changed"
        BulkPushDiffStatus.UNCHANGED -> "Unchanged"
        BulkPushDiffStatus.UNSUPPORTED -> "Unsupported"
    }

    // Unsupported files whose reason says they are missing locally are hidden and never pushed.
    private fun isMissingLocalUnsupported(row: FileRow): Boolean {
        return row.diffStatus == BulkPushDiffStatus.UNSUPPORTED &&
            row.unsupportedReason?.contains("missing locally", ignoreCase = true) == true
    }

    /**
     * Each row starts with its diff label as push status (for example "Changed") and its
     * unsupported reason, or an empty string, as message.
     */
    private fun prepareAllFileRows(): List<FileRow> {
        return loadResult.files.map { item ->
            FileRow(
                item = item,
                pushStatus = diffStatusLabel(item.diffStatus),
                message = item.unsupportedReason ?: ""
            )
        }
    }

    /**
     * Example: group "a" has one CHANGED row, one UNCHANGED row and one UNSUPPORTED row missing
     * locally. The renderable rows are 2 and the changed rows 1, so the header reads "(1/2)".
     * CHANGED_ONLY then lists 1 file row and ALL lists 2; a collapsed group contributes only its
     * header.
     */
    internal fun rebuildVisibleRows() {
        // `toSortedMap` orders groups by name, so group order does not depend on load order.
        val grouped = allFileRows.groupBy { it.group }.toSortedMap()
        val newVisible = mutableListOf<Row>()
        grouped.forEach { (group, rows) ->
            val renderableRows = rows.filterNot { isMissingLocalUnsupported(it) }
            // Rows missing locally are dropped above, so they count in neither header number.
            val changedRows = renderableRows.filter { it.diffStatus == BulkPushDiffStatus.CHANGED }
            // Only CHANGED_ONLY skips empty groups. In ALL mode a group whose files are all
            // missing locally still shows a header reading "(0/0)" with no files.
            if (viewMode == ViewMode.CHANGED_ONLY && changedRows.isEmpty()) {
                return@forEach
            }
            val expanded = groupExpanded.getOrPut(group) { true }
            newVisible.add(Row.GroupHeader(group, expanded, changedRows.size, renderableRows.size))
            if (expanded) {
                val filesForView = if (viewMode == ViewMode.CHANGED_ONLY) changedRows else renderableRows
                filesForView.forEach { fr -> newVisible.add(Row.File(fr)) }
            }
        }
        visibleRows = newVisible
        // The first call comes from the init block before `createTablePanel` has created the
        // model, so the change notification is skipped then.
        if (::tableModel.isInitialized) {
            tableModel.fireTableDataChanged()
        }
        // Counts and the dialog title depend on rows and view, so they are refreshed on every
        // rebuild.
        updateStatusLabel()
    }

    private fun createTitlePanel(): JComponent {
        val panel = JPanel(BorderLayout())
        panel.border = JBUI.Borders.emptyBottom(8)

        val leftPanel = JPanel()
        leftPanel.layout = BoxLayout(leftPanel, BoxLayout.Y_AXIS)
        val titleLabel = JBLabel("Files to Push").apply {
            font = font.deriveFont(font.style or Font.BOLD, font.size + 1f)
        }
        leftPanel.add(titleLabel)
        statusLabel.foreground = JBColor.GRAY
        statusLabel.font = statusLabel.font.deriveFont(statusLabel.font.size - 1f)
        leftPanel.add(statusLabel)
        panel.add(leftPanel, BorderLayout.WEST)

        val centerPanel = JPanel()
        centerPanel.layout = BoxLayout(centerPanel, BoxLayout.X_AXIS)
        // Any item other than "Portal" maps to TEST.
        envCombo = JComboBox(arrayOf("Dev", "Portal")).apply {
            toolTipText = "Select target environment"
            addActionListener {
                targetEnvironment = if (selectedItem == "Portal") TargetEnvironment.PORTAL else TargetEnvironment.TEST
                // The item's own `diffStatus` is overwritten with the per-environment status, and
                // `FileRow` reads `diffStatus` through the item. The push status is reset to that
                // diff label, so Success or Failed labels from an earlier push are cleared.
                allFileRows.forEach { r ->
                    val newStatus = if (targetEnvironment == TargetEnvironment.PORTAL) {
                        r.item.portalDiffStatus
                    } else {
                        r.item.devDiffStatus
                    }
                    r.item.diffStatus = newStatus
                    r.pushStatus = diffStatusLabel(newStatus)
                    r.message = r.item.unsupportedReason ?: ""
                }
                // Rebuild first so `selectAllFiles` sees the rows for the new environment.
                // `selectAllFiles(true)` adds without clearing, so paths chosen under the other
                // environment stay in `selectedFiles` until the view filters drop them.
                rebuildVisibleRows()
                selectAllFiles(true)
            }
        }
        centerPanel.add(JBLabel("Env: "))
        centerPanel.add(envCombo)
        centerPanel.add(Box.createHorizontalStrut(12))

        val changedOnlyButton = JToggleButton("Changed Only")
        val allFilesButton = JToggleButton("All Files")
        val viewGroup = ButtonGroup()
        viewGroup.add(changedOnlyButton)
        viewGroup.add(allFilesButton)
        changedOnlyButton.isSelected = true
        // Switching view only rebuilds the rows. `selectedFiles` is left alone, so ticks on files
        // the new view hides are kept.
        changedOnlyButton.addActionListener {
            viewMode = ViewMode.CHANGED_ONLY
            rebuildVisibleRows()
        }
        allFilesButton.addActionListener {
            viewMode = ViewMode.ALL
            rebuildVisibleRows()
        }
        centerPanel.add(changedOnlyButton)
        centerPanel.add(allFilesButton)
        panel.add(centerPanel, BorderLayout.CENTER)

        val buttonPanel = JPanel()
        buttonPanel.layout = BoxLayout(buttonPanel, BoxLayout.X_AXIS)
        val selectAllButton = JButton("Select All").apply {
            // Adds only the file rows now in `visibleRows`. In ALL view this includes unchanged
            // and unsupported files, and files in collapsed groups are not added.
            addActionListener { selectAllFiles(true) }
            putClientProperty("JButton.buttonType", "borderless")
            toolTipText = "Select all changed files in current view"
        }
        buttonPanel.add(selectAllButton)
        buttonPanel.add(Box.createHorizontalStrut(5))
        val deselectAllButton = JButton("Deselect All").apply {
            // Clears every selected path, including paths hidden by the view or by collapsed
            // groups.
            addActionListener { selectAllFiles(false) }
            putClientProperty("JButton.buttonType", "borderless")
            toolTipText = "Clear all selections"
        }
        buttonPanel.add(deselectAllButton)
        panel.add(buttonPanel, BorderLayout.EAST)

        return panel
    }

    /**
     * Status and message are mutable per row, while the other fields read through to the item, so
     * a change to the item's `diffStatus` shows up here at once.
     */
    internal data class FileRow(
        val item: BulkPushFileItem,
        var pushStatus: String,
        var message: String = ""
    ) {
        val filePath: String get() = item.relativePath
        val type: String get() = item.type
        val diffStatus: BulkPushDiffStatus get() = item.diffStatus
        val group: String get() = item.group
        val unsupportedReason: String? get() = item.unsupportedReason
    }

    /**
     * An inner class reading the dialog's `visibleRows` and `selectedFiles` directly, so each
     * change to them needs a `fireTableDataChanged` to reach the table.
     */
    internal inner class FileTableModel : AbstractTableModel() {
        private val columnNames = arrayOf("", "File Name", "Type", "Push Status", "Message")

        override fun getRowCount(): Int = visibleRows.size
        override fun getColumnCount(): Int = columnNames.size
        override fun getColumnName(column: Int): String = columnNames[column]

        /**
         * Reporting Boolean for column 0 makes `JTable` edit it with a checkbox editor; rendering
         * is overridden in `createTablePanel`.
         */
        override fun getColumnClass(columnIndex: Int): Class<*> = when (columnIndex) {
            0 -> java.lang.Boolean::class.java
            else -> String::class.java
        }

        override fun getValueAt(rowIndex: Int, columnIndex: Int): Any? {
            val row = visibleRows[rowIndex]
            return when (row) {
                is Row.GroupHeader -> when (columnIndex) {
                    // A header is ticked only when every selectable file of its group is selected,
                    // for example "▼ scripts (2/5)" with both changed files ticked in Changed Only
                    // view.
                    0 -> isGroupFullySelected(row.group)
                    1 -> {
                        val arrow = if (row.expanded) "▼" else "▶"
                        "$arrow ${row.group} (${row.changedCount}/${row.totalCount})"
                    }
                    else -> ""
                }
                is Row.File -> {
                    val fr = row.data
                    when (columnIndex) {
                        0 -> selectedFiles.contains(fr.filePath)
                        // Shows only the last path segment without ".groovy", so
                        // "lib/util/Foo.groovy" appears as "Foo".
                        1 -> fr.filePath.substringAfterLast("/").removeSuffix(".groovy")
                        2 -> fr.type
                        3 -> fr.pushStatus
                        4 -> fr.message
                        else -> ""
                    }
                }
            }
        }

        override fun isCellEditable(rowIndex: Int, columnIndex: Int): Boolean {
            // Checkboxes are editable only in INITIAL. Nothing sets the state back to INITIAL, so
            // after the first push the selection changes only through code. This rule must match
            // CheckboxCellRenderer and getSelectedRowsData.
            if (columnIndex != 0 || currentState != PushState.INITIAL) return false
            return when (val row = visibleRows[rowIndex]) {
                is Row.GroupHeader -> if (viewMode == ViewMode.ALL) row.totalCount > 0 else row.changedCount > 0
                is Row.File -> if (viewMode == ViewMode.ALL) !isMissingLocalUnsupported(row.data)
                else row.data.diffStatus == BulkPushDiffStatus.CHANGED
            }
        }

        /**
         * A value that is not a Boolean counts as unticked.
         */
        override fun setValueAt(value: Any?, rowIndex: Int, columnIndex: Int) {
            if (columnIndex != 0) return
            val selected = value as? Boolean ?: false
            when (val row = visibleRows[rowIndex]) {
                is Row.GroupHeader -> {
                    // Filters `allFileRows`, not `visibleRows`, so ticking a collapsed group's
                    // header still selects its hidden files. Which files are selectable follows
                    // the same view rule as `isCellEditable`.
                    val groupRows = allFileRows.filter { it.group == row.group }
                    val selectable = if (viewMode == ViewMode.ALL) {
                        groupRows.filterNot { isMissingLocalUnsupported(it) }
                    } else {
                        groupRows.filter { it.diffStatus == BulkPushDiffStatus.CHANGED }
                    }
                    selectable.map { it.filePath }.toSet().also { paths ->
                        if (selected) selectedFiles.addAll(paths) else selectedFiles.removeAll(paths)
                    }
                    // The whole table is refreshed because ticking a file can change its group
                    // header's tick, and ticking a header changes its file rows.
                    fireTableDataChanged()
                    updateStatusLabel()
                }
                is Row.File -> {
                    val path = row.data.filePath
                    if (selected) selectedFiles.add(path) else selectedFiles.remove(path)
                    fireTableDataChanged()
                    updateStatusLabel()
                }
            }
        }

        /**
         * Returns null for an index outside `visibleRows`, which the renderers treat as a row with
         * no special styling.
         */
        fun getRowSafe(rowIndex: Int): Row? = visibleRows.getOrNull(rowIndex)

        /**
         * Only the first row with this path is updated; an unknown path changes no row but still
         * refreshes the table. The status label is refreshed because its Success, Failed and
         * Pushing counts read `pushStatus`.
         */
        fun updatePushStatus(filePath: String, status: String) {
            allFileRows.find { it.filePath == filePath }?.pushStatus = status
            fireTableDataChanged()
            updateStatusLabel()
        }

        /**
         * The status label is not refreshed here because messages take no part in its counts.
         */
        fun updateMessage(filePath: String, message: String) {
            allFileRows.find { it.filePath == filePath }?.message = message
            fireTableDataChanged()
        }
    }

    internal sealed class Row {
        /**
         * Counts and the expanded flag are copied when `rebuildVisibleRows` runs, so they only
         * change on the next rebuild.
         */
        data class GroupHeader(val group: String, var expanded: Boolean, val changedCount: Int, val totalCount: Int) : Row()
        data class File(val data: FileRow) : Row()
    }

    /**
     * One `JCheckBox` is reused for every cell, so each call must set all of its properties.
     */
    private inner class CheckboxCellRenderer : DefaultTableCellRenderer() {
        private val checkbox = JCheckBox()

        override fun getTableCellRendererComponent(
            table: JTable,
            value: Any?,
            isSelected: Boolean,
            hasFocus: Boolean,
            row: Int,
            column: Int
        ): Component {
            val modelRow = tableModel.getRowSafe(row)
            // Mirrors `isCellEditable`: in Changed Only view only changed files and groups with
            // changed files are enabled, in All view every file not missing locally is enabled,
            // and all checkboxes are disabled once a push has started.
            val enabled = currentState == PushState.INITIAL && when (modelRow) {
                is Row.GroupHeader -> if (viewMode == ViewMode.ALL) modelRow.totalCount > 0 else modelRow.changedCount > 0
                is Row.File -> if (viewMode == ViewMode.ALL) !isMissingLocalUnsupported(modelRow.data)
                else modelRow.data.diffStatus == BulkPushDiffStatus.CHANGED
                else -> false
            }

            checkbox.isSelected = value as? Boolean == true
            checkbox.isEnabled = enabled
            checkbox.background = if (isSelected) table.selectionBackground else table.background
            checkbox.foreground = if (isSelected) table.selectionForeground else table.foreground
            checkbox.horizontalAlignment = SwingConstants.CENTER
            return checkbox
        }
    }

    /**
     * Used for the Type and Message columns. Group headers show blank cells there, and files that
     * are not CHANGED are drawn grey unless their row is selected.
     */
    private inner class DefaultCellRenderer(private val withTooltip: Boolean = false) : DefaultTableCellRenderer() {
        override fun getTableCellRendererComponent(
            table: JTable,
            value: Any?,
            isSelected: Boolean,
            hasFocus: Boolean,
            row: Int,
            column: Int
        ): Component {
            val c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column)
            val r = tableModel.getRowSafe(row)
            when (r) {
                is Row.GroupHeader -> {
                    text = ""
                    font = font.deriveFont(Font.BOLD)
                    foreground = JBColor.GRAY
                }
                is Row.File -> {
                    // A blank message gives a null tooltip, so no empty tooltip pops up.
                    if (withTooltip) toolTipText = (value as? String)?.takeIf { it.isNotBlank() }
                    if (!isSelected && r.data.diffStatus != BulkPushDiffStatus.CHANGED) foreground = JBColor.GRAY
                }
                else -> Unit
            }
            return c
        }
    }

    /**
     * The cell shows only the short name, so the full relative path is offered as a tooltip.
     */
    private inner class NameCellRenderer : DefaultTableCellRenderer() {
        override fun getTableCellRendererComponent(
            table: JTable,
            value: Any?,
            isSelected: Boolean,
            hasFocus: Boolean,
            row: Int,
            column: Int
        ): Component {
            val c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column)
            val r = tableModel.getRowSafe(row)
            when (r) {
                is Row.GroupHeader -> font = font.deriveFont(Font.BOLD)
                is Row.File -> {
                    toolTipText = r.data.filePath
                    if (!isSelected && r.data.diffStatus != BulkPushDiffStatus.CHANGED) foreground = JBColor.GRAY
                }
                else -> Unit
            }
            return c
        }
    }

    /**
     * Needs no dialog state, so it is a nested class rather than an inner one. Each `JBColor`
     * pairs a light-theme colour with a dark-theme colour, and text that is not a known status
     * keeps the table's foreground.
     */
    private class PushStatusCellRenderer : DefaultTableCellRenderer() {
        override fun getTableCellRendererComponent(
            table: JTable,
            value: Any?,
            isSelected: Boolean,
            hasFocus: Boolean,
            row: Int,
            column: Int
        ): Component {
            val c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column)
            horizontalAlignment = SwingConstants.CENTER
            val status = (value as? String)?.trim().orEmpty()
            if (!isSelected) {
                foreground = when {
                    status.equals("Success", ignoreCase = true) -> JBColor(Color(0x2E7D32), Color(0x81C784))
                    status.equals("Failed", ignoreCase = true) -> JBColor(Color(0xC62828), Color(0xEF9A9A))
                    status.equals("Pushing", ignoreCase = true) -> JBColor(Color(0x1565C0), Color(0x90CAF9))
                    status.equals("Changed", ignoreCase = true) -> JBColor(Color(0xF57C00), Color(0xFFB74D))
                    status.equals("Unchanged", ignoreCase = true) -> JBColor.GRAY
                    status.equals("Unsupported", ignoreCase = true) -> JBColor.GRAY
                    else -> table.foreground
                }
            }
            // The text is reset to the trimmed value, so stray spaces from a callback do not show.
            text = status
            return c
        }
    }

    private fun createTablePanel(): JComponent {
        tableModel = FileTableModel()
        val table = JBTable(tableModel)
        table.showGrid = true
        table.gridColor = JBColor.border()

        table.columnModel.getColumn(0).preferredWidth = 30
        table.columnModel.getColumn(1).preferredWidth = 420
        table.columnModel.getColumn(2).preferredWidth = 100
        table.columnModel.getColumn(3).preferredWidth = 140
        table.columnModel.getColumn(4).preferredWidth = 420

        table.columnModel.getColumn(0).cellRenderer = CheckboxCellRenderer()
        table.columnModel.getColumn(1).cellRenderer = NameCellRenderer()
        table.columnModel.getColumn(2).cellRenderer = DefaultCellRenderer()
        table.columnModel.getColumn(3).cellRenderer = PushStatusCellRenderer()
        table.columnModel.getColumn(4).cellRenderer = DefaultCellRenderer(withTooltip = true)

        // Reacts to row highlighting, not to checkbox ticks; ticks refresh the label through the
        // model's `setValueAt`.
        table.selectionModel.addListSelectionListener { updateStatusLabel() }

        val popupMenu = JPopupMenu()
        val viewErrorItem = JMenuItem("View Error Details").apply {
            addActionListener {
                val modelRow = table.selectedRow
                // Only file rows qualify; a header row or no selection, where `selectedRow` is -1
                // and `getRowSafe` gives null, does nothing.
                val row = (tableModel.getRowSafe(modelRow) as? Row.File) ?: return@addActionListener
                // The item does nothing for files whose push did not fail.
                if (row.data.pushStatus.equals("Failed", ignoreCase = true)) showErrorDetailsDialog(row.data)
            }
        }
        popupMenu.add(viewErrorItem)

        popupMenu.addPopupMenuListener(BulkPushPopupListener(table, this, viewErrorItem))
        // A click on a group header toggles it; a double click on a file row shows the error
        // details of a failed push, or opens the file.
        table.addMouseListener(BulkPushTableMouseAdapter(table, popupMenu, this))

        fileTable = table
        // Runs after `tableModel` is assigned and after `visibleRows` was built in the init block.
        // In the default Changed Only view this ticks every changed file in every group.
        selectAllFiles(true)

        val scrollPane = JBScrollPane(fileTable).apply {
            preferredSize = Dimension(940, 360)
            minimumSize = Dimension(940, 240)
            border = JBUI.Borders.customLine(JBColor.border(), 1)
            verticalScrollBarPolicy = JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED
            horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED
        }

        return scrollPane
    }

    /**
     * The path is resolved against the project base directory. Nothing happens when the project
     * has no base path or the file system finds no file there; the found file opens with focus.
     */
    internal fun openFileInEditor(relativePath: String) {
        val basePath = project.basePath ?: return
        val file = java.io.File(basePath, relativePath)
        LocalFileSystem.getInstance().findFileByIoFile(file)?.let { vFile ->
            FileEditorManager.getInstance(project).openFile(vFile, true)
        }
    }

    /**
     * Counts cover all rows whatever the view, and `selected` is the raw size of `selectedFiles`.
     * Example: 4 changed, 5 unchanged and 1 other unsupported row with 3 ticked and no push yet
     * gives "Selected 3 of 4 • Unsupported: 1 • Unchanged: 5". After a push with 2 successes and 1
     * failure, the failed file is reselected and the label reads "Selected 1 of 4 • Success: 2 •
     * Failed: 1".
     */
    private fun updateStatusLabel() {
        val filesToDo = allFileRows.count { it.diffStatus == BulkPushDiffStatus.CHANGED }
        val selected = selectedFiles.size
        val pushableSelected = allFileRows.count {
            selectedFiles.contains(it.filePath) && !isMissingLocalUnsupported(it)
        }
        val succeeded = allFileRows.count { it.pushStatus.equals("Success", ignoreCase = true) }
        val failed = allFileRows.count { it.pushStatus.equals("Failed", ignoreCase = true) }
        val pushing = allFileRows.count { it.pushStatus.equals("Pushing", ignoreCase = true) }
        val unsupported = allFileRows.count {
            it.diffStatus == BulkPushDiffStatus.UNSUPPORTED && !isMissingLocalUnsupported(it)
        }
        val unchanged = allFileRows.count { it.diffStatus == BulkPushDiffStatus.UNCHANGED }

        val parts = mutableListOf<String>()
        parts.add(
            if (viewMode == ViewMode.ALL) {
                "Selected $selected (Push: $pushableSelected)"
            } else {
                "Selected $selected of $filesToDo"
            }
        )
        if (succeeded > 0) parts.add("Success: $succeeded")
        if (failed > 0) parts.add("Failed: $failed")
        if (pushing > 0) parts.add("Pushing: $pushing")
        // Unsupported and unchanged counts appear only while no Success, Failed or Pushing count
        // is shown.
        if (parts.size == 1) {
            if (unsupported > 0) parts.add("Unsupported: $unsupported")
            if (unchanged > 0) parts.add("Unchanged: $unchanged")
        }
        statusLabel.text = parts.joinToString(" • ")
        val envLabel = if (targetEnvironment == TargetEnvironment.PORTAL) "Portal" else "Dev"
        // The dialog title is rewritten here too, so it follows environment switches.
        title = "Bulk Push to $envLabel - $filesToDo files changed"
    }

    /**
     * In Changed Only view, selected files that are not CHANGED are dropped; in All view only
     * files missing locally are dropped. The result follows load order, not the order of ticking.
     */
    private fun getSelectedRowsData(): List<FileRow> {
        val selected = allFileRows.filter { selectedFiles.contains(it.filePath) }
        return if (viewMode == ViewMode.ALL) {
            selected.filterNot { isMissingLocalUnsupported(it) }
        } else {
            selected.filter { it.diffStatus == BulkPushDiffStatus.CHANGED }
        }
    }

    private fun isGroupFullySelected(group: String): Boolean {
        val groupRows = allFileRows.filter { it.group == group }
        val selectableRows = if (viewMode == ViewMode.ALL) {
            groupRows.filterNot { isMissingLocalUnsupported(it) }
        } else {
            groupRows.filter { it.diffStatus == BulkPushDiffStatus.CHANGED }
        }
        // A group with nothing selectable reports false, so its header stays unticked.
        return selectableRows.isNotEmpty() && selectableRows.all { selectedFiles.contains(it.filePath) }
    }

    /**
     * Buttons appear in this order. `updateActionsForState` runs here so the OK button starts
     * disabled and only a completed push enables it.
     */
    override fun createActions(): Array<Action> {
        ensureActionsInitialized()
        updateActionsForState()
        return arrayOf(
            bulkPushAction,
            forceBulkPushAction,
            okAction,
            cancelAction
        )
    }

    private fun createBulkPushAction(): Action = object : AbstractAction("Bulk Push") {
        override fun actionPerformed(e: ActionEvent?) {
            startBulkPush()
        }
    }

    private fun createForceBulkPushAction(): Action = object : AbstractAction("Force Bulk Push") {
        override fun actionPerformed(e: ActionEvent?) {
            startBulkPush(force = true)
        }
    }

    private fun startBulkPush(force: Boolean = false) {
        // A force push targets every row whose status is Failed, whatever is ticked or shown. A
        // normal push, including "Retry Failed", takes the filtered selection, which
        // `showPushResults` set to the failed paths.
        val targetRows = if (force) {
            allFileRows.filter { it.pushStatus.equals("Failed", ignoreCase = true) }
        } else {
            getSelectedRowsData()
        }

        if (targetRows.isEmpty()) {
            if (force) projectService.showNotification("No failed files to force push")
            else projectService.showNotification("Please select at least one file to push")
            return
        }

        if (force) {
            // The selection is replaced by the failed paths, so the table shows what is being
            // re-pushed.
            selectFilesByPaths(targetRows.map { it.filePath }, selected = true)
        }

        // Unsaved editor text counted when the list was made, and each row pushes its file from
        // disk, so the editors are saved first.
        FileDocumentManager.getInstance().saveAllDocuments()

        // The state changes before the task starts, so the buttons and table are disabled at once
        // and a second click cannot start another push.
        currentState = PushState.PUSHING
        updateUIForPushingState()

        val title = if (force) "Force Bulk Pushing..." else "Bulk Pushing..."
        // The third argument makes the task cancellable; a cancel from the progress UI reaches the
        // service through `indicator.isCanceled` in `shouldStop`.
        ProgressManager.getInstance().run(object : Task.Backgroundable(project, title, true) {
            override fun run(indicator: ProgressIndicator) {
                try {
                    // Blocks this background thread, not the EDT, until the service returns.
                    val result = kotlinx.coroutines.runBlocking {
                        performBulkPush(targetRows, indicator, force)
                    }
                    // UI state may only change on the EDT. `showPushResults` runs after
                    // `updateUIForCompletedState`, so the action state it computes sees COMPLETED.
                    ApplicationManager.getApplication().invokeLater {
                        currentState = PushState.COMPLETED
                        updateUIForCompletedState()
                        showPushResults(if (force) "Force Push Completed" else "Bulk Push Completed", result.successFiles, result.failedFiles)
                    }
                } catch (e: Exception) {
                    // After an exception the dialog still becomes COMPLETED. `showPushResults` is
                    // not called, so no reselection happens and no baseline hashes advance, and
                    // rows keep whatever status the callbacks last set.
                    ApplicationManager.getApplication().invokeLater {
                        currentState = PushState.COMPLETED
                        updateUIForCompletedState()
                        projectService.showNotification("Bulk push failed: ${e.message}")
                    }
                }
            }
        })
    }

    private fun ensureActionsInitialized() {
        // Idempotent, so any number of callers can run it safely in any order.
        if (!::bulkPushAction.isInitialized) bulkPushAction = createBulkPushAction()
        if (!::forceBulkPushAction.isInitialized) forceBulkPushAction = createForceBulkPushAction()
    }

    /**
     * PUSHING disables Bulk Push but leaves Cancel enabled; cancelling disposes the dialog, which
     * cancels `uiScope` and so stops the push. COMPLETED enables OK and disables Cancel.
     */
    private fun updateActionsForState() {
        ensureActionsInitialized()
        when (currentState) {
            PushState.INITIAL -> {
                bulkPushAction.putValue(Action.NAME, "Bulk Push")
                bulkPushAction.isEnabled = true
                okAction.isEnabled = false
                cancelAction.isEnabled = true
                updateForceBulkPushButton(false, false)
            }
            PushState.PUSHING -> {
                bulkPushAction.isEnabled = false
                okAction.isEnabled = false
                cancelAction.isEnabled = true
                updateForceBulkPushButton(false, false)
            }
            PushState.COMPLETED -> {
                // Failures turn the main button into "Retry Failed" and show the force button.
                // With no failures the main button keeps the name "Bulk Push" but stays disabled.
                val failedCount = allFileRows.count { it.pushStatus.equals("Failed", ignoreCase = true) }
                val hasFailures = failedCount > 0
                bulkPushAction.putValue(Action.NAME, if (hasFailures) "Retry Failed" else "Bulk Push")
                bulkPushAction.isEnabled = hasFailures
                okAction.isEnabled = true
                cancelAction.isEnabled = false
                updateForceBulkPushButton(hasFailures, hasFailures)
            }
        }
        // Null-safe calls, because this also runs from `createActions` while the dialog is still
        // being built.
        rootPane?.revalidate()
        rootPane?.repaint()
    }

    // The button may not exist yet while the dialog is being built, so retry later.
    private fun updateForceBulkPushButton(visible: Boolean, enabled: Boolean) {
        // The action is disabled whenever the button is hidden, so it cannot fire through a
        // shortcut while invisible.
        forceBulkPushAction.isEnabled = enabled && visible
        when (val btn = getButton(forceBulkPushAction)) {
            // getButton is null until the button panel exists, so the update is retried on each
            // later EDT turn until it is found; a disposed dialog has no buttons to wait for.
            null -> if (!isDisposed) SwingUtilities.invokeLater { updateForceBulkPushButton(visible, enabled) }
            else -> {
                // The parent is revalidated because showing or hiding the button changes the
                // layout of the button row.
                btn.isVisible = visible
                btn.isEnabled = enabled
                btn.parent?.revalidate(); btn.parent?.repaint()
            }
        }
    }

    /**
     * Switches to Dispatchers.IO and passes the service the rows, the environment and four
     * callbacks. Dev maps to `Environment.TEST`. The service's `PushResult` is returned as it is;
     * its maps are keyed by relative path.
     */
    internal suspend fun performBulkPush(
        selectedRows: List<FileRow>,
        indicator: ProgressIndicator,
        forcePush: Boolean
    ): PushResult = withContext(Dispatchers.IO) {
        // shouldStop turns true once dispose cancels uiScope or the progress indicator is canceled.
        // Status and message callbacks arrive off the EDT, so table updates are posted with
        // invokeLater.
        bulkPushService.performBulkPush(
            project = project,
            rows = selectedRows,
            environment = if (targetEnvironment == TargetEnvironment.PORTAL) {
                BulkPushService.Environment.PORTAL
            } else {
                BulkPushService.Environment.TEST
            },
            forcePush = forcePush,
            shouldStop = { uiScope.isActive.not() || indicator.isCanceled },
            onStatusChanged = { filePath, status ->
                SwingUtilities.invokeLater { tableModel.updatePushStatus(filePath, status) }
            },
            onMessageUpdated = { filePath, message ->
                SwingUtilities.invokeLater {
                    // Written on the EDT, the same thread `showErrorDetailsDialog` reads from, so
                    // no locking is needed.
                    failedResponses[filePath] = message
                    tableModel.updateMessage(filePath, message)
                }
            },
            onProgress = { fraction, text ->
                indicator.fraction = fraction
                indicator.text = text
            }
        )
    }

    /**
     * Ticking replaces the whole selection with the given paths, while unticking removes only
     * those paths and keeps the rest.
     */
    private fun selectFilesByPaths(paths: Collection<String>, selected: Boolean) {
        val set = paths.toSet()
        if (selected) {
            selectedFiles.clear(); selectedFiles.addAll(set)
        } else {
            selectedFiles.removeAll(set)
        }
        tableModel.fireTableDataChanged()
        updateStatusLabel()
    }

    internal fun showErrorDetailsDialog(row: FileRow) {
        // Cuts at the last forward slash and then at the last backslash, so "dir\sub/Foo.groovy"
        // becomes "Foo.groovy" and then "Foo" below.
        val fileName = row.filePath.substringAfterLast('/').substringAfterLast('\\')
        val details = failedResponses[row.filePath] ?: "No error details captured for this item."
        ErrorDetailsDialog(
            project,
            fileName.removeSuffix(".groovy"),
            details
        ).show()
    }

    /**
     * Runs on the EDT from the task's completion. When nothing failed, the previous selection is
     * left as it was.
     */
    internal fun showPushResults(title: String, successFiles: Map<String, String>, failedFiles: Map<String, String>) {
        if (failedFiles.isNotEmpty()) {
            selectFilesByPaths(failedFiles.keys, selected = true)
        }
        updateStatusLabel()
        // Repeated after the reselection so the buttons reflect the final Failed count.
        updateActionsForState()
        val msg = buildString {
            append(title)
            append(" (Success: ${successFiles.size}, Failed: ${failedFiles.size})")
        }
        // A failure to notify is ignored, so baseline hashes still advance.
        try { projectService.showNotification(msg) } catch (_: Exception) {}
        if (successFiles.isNotEmpty()) {
            // `advanceBaselineHashes` is a plain function, so this block runs it at once on the
            // calling thread, the EDT here, hashing each pushed file there.
            kotlinx.coroutines.runBlocking {
                advanceBaselineHashes(successFiles)
            }
        }
    }

    /**
     * `targetEnvironment` picks the baseline. `updateUIForCompletedState` re-enabled the combo
     * just before, but it ran in the same EDT runnable as this call, so no user change can come in
     * between.
     */
    private fun advanceBaselineHashes(successFiles: Map<String, String>) {
        try {
            val hashService = projectService.hashService
            val basePath = project.basePath ?: return
            successFiles.keys.forEach { relativePath ->
                try {
                    val file = java.io.File(basePath, relativePath)
                    // The MD5 is taken from the file as it is on disk now, which is the content
                    // the push read after `saveAllDocuments`. Files gone from disk are logged and
                    // skipped.
                    if (file.exists()) {
                        val md5 = HashUtils.calculateMD5(file)
                        if (targetEnvironment == TargetEnvironment.PORTAL) {
                            hashService.updatePortalPushBaseline(file, md5)
                        } else {
                            hashService.updateBulkPushBaseline(file, md5)
                        }
                        LOG.info("Advanced baseline for $relativePath")
                    } else {
                        LOG.warn("File not found for MD5 update: $relativePath")
                    }
                } catch (e: Exception) {
                    LOG.error("Failed to update MD5 for file: $relativePath", e)
                }
            }
            // This total counts every successful path, including any skipped above as missing or
            // failed.
            LOG.info("Advanced baseline for ${successFiles.size} files")
        } catch (e: Exception) {
            LOG.error("Failed to update local MD5 files", e)
        }
    }

    private fun updateUIForPushingState() {
        // Disabling the table blocks ticking and clicks during the push; `isCellEditable` also
        // refuses edits once the state leaves INITIAL.
        fileTable.isEnabled = false
        // The environment stays fixed until the push completes, so statuses and baselines belong to it.
        envCombo.isEnabled = false
        // Removes the default button so pressing Enter cannot trigger an action mid-push.
        rootPane.setDefaultButton(null)
        updateActionsForState()
    }

    internal fun updateUIForCompletedState() {
        fileTable.isEnabled = true
        envCombo.isEnabled = true
        updateActionsForState()
    }

    /**
     * Ticking adds only file rows present in `visibleRows`, which skips collapsed groups and, in
     * Changed Only view, files that are not CHANGED. Example: in Changed Only view with group "a"
     * expanded holding 2 changed files and group "b" collapsed holding 3, only a's 2 paths are
     * added.
     */
    private fun selectAllFiles(select: Boolean) {
        if (select) {
            val visibleFilePaths = visibleRows
                .filterIsInstance<Row.File>()
                .map { it.data }
                .filterNot { isMissingLocalUnsupported(it) }
                .filter { viewMode == ViewMode.ALL || it.diffStatus == BulkPushDiffStatus.CHANGED }
                .map { it.filePath }
            selectedFiles.addAll(visibleFilePaths)
        } else {
            selectedFiles.clear()
        }
        tableModel.fireTableDataChanged()
        updateStatusLabel()
    }

    override fun doCancelAction() {
        super.doCancelAction()
    }

    override fun dispose() {
        try {
            // The scope is cancelled before disposal so a running push sees `shouldStop` true.
            // `finally` makes sure `super.dispose()` runs even if the cancel throws.
            uiScope.cancel()
        } finally {
            super.dispose()
        }
    }

    /**
     * Both maps are keyed by relative file path, which `showPushResults` uses to reselect failed
     * files and to locate files on disk.
     */
    internal data class PushResult(
        val successFiles: Map<String, String>,
        val failedFiles: Map<String, String>
    )

    internal enum class PushState { INITIAL, PUSHING, COMPLETED }
    private enum class ViewMode { CHANGED_ONLY, ALL }
    /**
     * TEST is the value shown as "Dev" in the combo and in the title.
     */
    private enum class TargetEnvironment { TEST, PORTAL }
}
