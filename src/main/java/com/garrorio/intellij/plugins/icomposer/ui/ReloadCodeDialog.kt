/*
 * A modal IntelliJ dialog lets the user choose between reloading every module or a hand-picked
 * subset from a filterable checkbox list. The constructor derives a de-duplicated module list and
 * a per-module group map from the group items. DialogWrapper's init() then builds the center
 * panel, and only after that does setupComponents restore the saved mode and selection and wire
 * the listeners. All checked state lives in selectedModuleIds, which the renderer, the click
 * handler, the chips strip and the selectedModules getter share. Filtering only rebuilds the
 * visible model and never touches that set, so hidden modules stay selected.
 */
package com.garrorio.intellij.plugins.icomposer.ui

import com.garrorio.intellij.plugins.icomposer.models.GroupConfigurationItem
import com.garrorio.intellij.plugins.icomposer.models.ModuleInfo
import com.garrorio.intellij.plugins.icomposer.settings.IComposerSettingsState
import com.garrorio.intellij.plugins.icomposer.settings.ReloadMode
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.JBColor
import com.intellij.ui.SearchTextField
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import java.awt.Color
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.ButtonGroup
import javax.swing.DefaultListModel
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JRadioButton
import javax.swing.ListCellRenderer
import javax.swing.event.DocumentEvent

class ReloadCodeDialog(
    private val project: Project,
    private val groups: List<GroupConfigurationItem>,
    dialogTitle: String = "Reload Code"
) : DialogWrapper(project, true) {

    private val radioLoadAll = JRadioButton("Load all modules", true)
    private val radioSelectModule = JRadioButton("Load by select module", false)
    private val buttonGroup = ButtonGroup().apply {
        add(radioLoadAll)
        add(radioSelectModule)
    }
    private val moduleList = JBList<ModuleInfo>()
    private val listModel = DefaultListModel<ModuleInfo>()
    /**
     * This set, not the JBList selection model, is the source of truth for which checkboxes show
     * as ticked.
     */
    private val selectedModuleIds = mutableSetOf<Long>()
    /**
     * distinctBy keeps the first ModuleInfo per moduleId, so three groups that share module 7
     * yield one entry.
     */
    private val allModules: List<ModuleInfo> = groups.map { it.module }.distinctBy { it.moduleId }
    /**
     * Module ids with no entry here count as 0 groups in the renderer and as "No groups" in the
     * tooltip.
     */
    private val moduleGroupsById: Map<Long, List<GroupConfigurationItem>> = groups.groupBy { it.module.moduleId }
    private val filterField = SearchTextField()
    private val selectedChipsPanel = JPanel(FlowLayout(FlowLayout.LEFT, JBUI.scale(6), JBUI.scale(6))).apply {
        border = JBUI.Borders.empty(4, 8)
    }
    /**
     * Assigned in createCenterPanel; reading it earlier throws, which is why setupComponents runs
     * after init().
     */
    private lateinit var contentPanel: JPanel

    init {
        title = dialogTitle
        isResizable = true
        // init() calls createCenterPanel, so it must precede setupComponents, whose
        // updateListEnabled call reads contentPanel.
        init()
        setupComponents()
    }

    /**
     * DialogWrapper stores this dialog's size and location under this key between openings.
     */
    override fun getDimensionServiceKey(): String = "IComposer.ReloadCodeDialog"

    private fun setupComponents() {
        // Prepare reload preferences
        val settings = IComposerSettingsState.getInstance(project)
        val prefs = settings.reloadPreferences
        val savedIds = prefs.selectedModuleIds.toSet()

        moduleList.model = listModel
        // Preselect saved modules immediately (intersect with current modules)
        if (savedIds.isNotEmpty()) {
            val allIds = allModules.map { it.moduleId }.toSet()
            selectedModuleIds.clear()
            selectedModuleIds.addAll(savedIds.intersect(allIds))
        }
        // The filter text is still empty here, so this fills the model with every module.
        applyFilter()
        moduleList.selectionMode = javax.swing.ListSelectionModel.SINGLE_SELECTION
        // A fresh checkbox is built on each paint, and its tick comes from selectedModuleIds, so
        // toggles must repaint the cell to show.
        moduleList.cellRenderer = ListCellRenderer<ModuleInfo> { _, value, _, _, _ ->
            val cb = JCheckBox()
            if (value != null) {
                val groupCount = moduleGroupsById[value.moduleId]?.size ?: 0
                // For name "core", code "C1" and 3 groups, this renders "[core] (C1) — 3 groups".
                cb.text = "[${value.name}] (${value.code}) — ${groupCount} groups"
                // Reflect current selection
                cb.isSelected = selectedModuleIds.contains(value.moduleId)
                cb.toolTipText = buildGroupsTooltipHtml(value)
            }
            cb
        }
        moduleList.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                // The index refers to the filtered listModel, so the item is read from listModel
                // and not from allModules.
                val index = moduleList.locationToIndex(e.point)
                if (index >= 0) {
                    val item = listModel.getElementAt(index)
                    val id = item.moduleId
                    if (selectedModuleIds.contains(id)) selectedModuleIds.remove(id) else selectedModuleIds.add(id)
                    // Repaints only the toggled row, because the renderer reads the set at paint
                    // time.
                    moduleList.repaint(moduleList.getCellBounds(index, index))
                    updateSelectedChips()
                }
            }
        })
        filterField.addDocumentListener(object : DocumentAdapter() {
            override fun textChanged(e: DocumentEvent) { applyFilter() }
        })
        moduleList.visibleRowCount = 12

        // Any saved mode other than SELECT_MODULES falls back to loading all modules.
        if (prefs.mode == ReloadMode.SELECT_MODULES) {
            radioSelectModule.isSelected = true
            radioLoadAll.isSelected = false
        } else {
            radioLoadAll.isSelected = true
            radioSelectModule.isSelected = false
        }
        // Applies the restored mode's visibility and size before the radio listeners exist.
        updateListEnabled()

        radioLoadAll.addActionListener {
            updateListEnabled()
        }
        radioSelectModule.addActionListener {
            updateListEnabled()
        }

        // Informative empty-state
        if (allModules.isEmpty()) {
            // This text is set only when there are no modules at all; a filter that matches
            // nothing leaves the default empty text.
            moduleList.emptyText.text = "No modules available"
        }

        updateSelectedChips()
    }

    override fun createCenterPanel(): JComponent {
        val panel = JPanel(GridBagLayout())
        // The same constraints object is mutated and reused, which works because GridBagLayout
        // copies the constraints on each add.
        var gbc = GridBagConstraints().apply {
            gridx = 0
            gridy = 0
            weightx = 1.0
            fill = GridBagConstraints.HORIZONTAL
            anchor = GridBagConstraints.WEST
            insets = JBUI.insets(8)
        }

        // Top radios row
        val radiosRow = JPanel(FlowLayout(FlowLayout.LEFT, JBUI.scale(8), 0))
        radiosRow.add(radioLoadAll)
        radiosRow.add(radioSelectModule)
        panel.add(radiosRow, gbc)

        // Content panel (visible only when selecting modules)
        gbc = gbc.apply {
            gridy += 1
            fill = GridBagConstraints.BOTH
            weighty = 1.0
        }
        contentPanel = JPanel(GridBagLayout())
        var gbcContent = GridBagConstraints().apply {
            gridx = 0
            gridy = 0
            weightx = 1.0
            fill = GridBagConstraints.HORIZONTAL
            anchor = GridBagConstraints.WEST
            insets = JBUI.insets(8, 8, 4, 8)
        }
        contentPanel.add(JBLabel("Select modules (multi-select):"), gbcContent)
        gbcContent = gbcContent.apply { gridy += 1 }
        contentPanel.add(filterField, gbcContent)
        gbcContent = gbcContent.apply { gridy += 1 }
        val listScroll = JBScrollPane(moduleList).apply { preferredSize = Dimension(780, 420) }
        // The module list gets weighty 1.0 and the chips area 0.3, so the list takes most of the
        // extra height.
        gbcContent = gbcContent.apply { fill = GridBagConstraints.BOTH; weighty = 1.0 }
        contentPanel.add(listScroll, gbcContent)
        // Selected modules label and chips
        gbcContent = gbcContent.apply { gridy += 1; fill = GridBagConstraints.HORIZONTAL; weighty = 0.0 }
        contentPanel.add(JBLabel("Selected modules:"), gbcContent)
        gbcContent = gbcContent.apply { gridy += 1 }
        val chipsScroll = JBScrollPane(selectedChipsPanel).apply { preferredSize = Dimension(780, 120) }
        gbcContent = gbcContent.apply { fill = GridBagConstraints.BOTH; weighty = 0.3 }
        contentPanel.add(chipsScroll, gbcContent)

        panel.add(contentPanel, gbc)

        return panel
    }

    private fun adjustDialogSize(selectingModules: Boolean) {
        // window is null until the dialog is realized, so early calls from setupComponents may
        // skip resizing.
        val win = window ?: return
        if (selectingModules) {
            // Selection mode uses a fixed scaled size, while load-all mode packs the window back
            // down around the radio row.
            win.setSize(JBUI.size(900, 580))
            win.validate()
        } else {
            win.pack()
        }
    }

    val isLoadAllSelected: Boolean
        get() = radioLoadAll.isSelected

    val selectedModules: List<ModuleInfo>
        get() = if (radioLoadAll.isSelected) emptyList() else allModules.filter { selectedModuleIds.contains(it.moduleId) }

    private fun buildGroupsTooltipHtml(item: ModuleInfo): String {
        val groups = moduleGroupsById[item.moduleId] ?: emptyList()
        // Caps the tooltip length, so 42 groups show 30 lines followed by "... and 12 more".
        val maxToShow = 30
        val body = if (groups.isEmpty()) {
            "<i>No groups</i>"
        } else {
            val items = groups.take(maxToShow).joinToString("") { g ->
                "- ${g.name} (${g.code})<br/>"
            }
            val more = if (groups.size > maxToShow) "... and ${groups.size - maxToShow} more" else ""
            items + more
        }
        return "<html><body>Groups (${groups.size}):<br/>$body</body></html>"
    }

    private fun updateSelectedChips() {
        selectedChipsPanel.removeAll()
        // Chips follow allModules order and include selected modules that the current filter
        // hides.
        allModules.filter { selectedModuleIds.contains(it.moduleId) }.forEach { item ->
            selectedChipsPanel.add(createChip(item.name))
        }
        selectedChipsPanel.revalidate()
        selectedChipsPanel.repaint()
    }

    private fun createChip(text: String): JComponent {
        return object : JComponent() {
            private val arc = JBUI.scale(16)
            /**
             * The first color is used in light themes and the second in dark themes.
             */
            private val bg = JBColor(0x3574F0, 0x2F65D3)
            private val hp = JBUI.scale(10)
            private val vp = JBUI.scale(4)
            init { font = JBUI.Fonts.label(); toolTipText = text }
            override fun getPreferredSize(): Dimension {
                val fm = getFontMetrics(font)
                // The chip's width is the text width plus horizontal padding on both sides, and
                // its height is the font height plus vertical padding.
                val w = fm.stringWidth(text) + hp * 2
                val h = fm.height + vp * 2
                return Dimension(w, h)
            }
            override fun paintComponent(g: Graphics) {
                val g2 = g as Graphics2D
                val oldHints = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING)
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                g2.color = bg
                g2.fillRoundRect(0, 0, width - 1, height - 1, arc, arc)
                g2.color = Color.WHITE
                g2.font = font
                val fm = g2.fontMetrics
                val tx = hp
                // Centers the baseline vertically, for example with height 24, font height 16 and
                // ascent 12 the top offset is 4, giving a baseline at 16.
                val ty = ((height - fm.height) / 2) + fm.ascent
                g2.drawString(text, tx, ty)
                // Restores the antialiasing hint so later painting with the same Graphics is
                // unaffected.
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHints)
            }
        }
    }

    private fun applyFilter() {
        // Matching is a case-insensitive substring test on name, code or path, and a
        // whitespace-only query shows every module.
        val q = filterField.text.trim().lowercase()
        listModel.clear()
        val filtered = if (q.isEmpty()) allModules else allModules.filter { m ->
            m.name.lowercase().contains(q) || m.code.lowercase().contains(q) || m.path.lowercase().contains(q)
        }
        filtered.forEach { listModel.addElement(it) }
        moduleList.repaint()
        // The selection is unchanged here; the chips are simply rebuilt alongside the list.
        updateSelectedChips()
    }

    private fun updateListEnabled() {
        val enableList = radioSelectModule.isSelected
        moduleList.isEnabled = enableList
        filterField.isEnabled = enableList
        // Hiding the whole content panel removes the label, filter, list and chips together, and
        // the dialog is then resized to fit.
        contentPanel.isVisible = enableList
        // Revalidate layout to reflect visibility changes
        contentPanel.revalidate()
        contentPanel.repaint()
        adjustDialogSize(enableList)
    }
}
