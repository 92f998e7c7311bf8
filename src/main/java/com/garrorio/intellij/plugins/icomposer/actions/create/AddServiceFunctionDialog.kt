/*
 * A modal dialog that collects a new service function's name, module-group pair, status, function
 * scope and description. Callers fill it with code table data, and populateModules must come
 * before populateGroups, because only populateGroups builds the module-group entries. Typing in
 * the editable module-group box starts a deferred filter that rebuilds the box's items. During
 * that rebuild the isUpdatingComboBox flag stops the box from reacting to its own text changes.
 * prefillFromFlexible copies values from a FlexibleApiDetail and locks the name field, and
 * doOKAction keeps the dialog open until a name and a real module-group are chosen.
 */
package com.garrorio.intellij.plugins.icomposer.actions.create

import com.garrorio.intellij.plugins.icomposer.models.CodeTableFieldMapResponse
import com.garrorio.intellij.plugins.icomposer.models.CodeTableFuncScopeItem
import com.garrorio.intellij.plugins.icomposer.models.CodeTableItem
import com.garrorio.intellij.plugins.icomposer.models.CodeTableStatusItem
import com.garrorio.intellij.plugins.icomposer.models.FlexibleApiDetail
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBTextArea
import com.intellij.ui.components.JBTextField
import java.awt.Dimension
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextField
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/**
 * The getters read the widgets at the moment they are called, so they return whatever the user
 * left selected when the dialog closed.
 */
class AddServiceFunctionDialog(project: Project) : DialogWrapper(project, true) {
    
    private val functionNameField = JBTextField()
    private val moduleGroupComboBox = ComboBox<ServiceModuleGroupItem>()
    private val statusComboBox = ComboBox<CodeTableStatusItem>()
    private val funcScopeComboBox = ComboBox<CodeTableFuncScopeItem>()
    private val descriptionArea = JBTextArea()
    
    /**
     * The raw module and group lists are kept so the combined entries can be rebuilt once both
     * have arrived.
     */
    private var originalModules: List<CodeTableItem> = emptyList()
    private var originalGroups: List<CodeTableItem> = emptyList()
    /**
     * The full, unfiltered set of combinations. Each filter pass starts from this list, never from
     * the items currently in the box, so deleting search text brings back entries that were
     * hidden.
     */
    private var allModuleGroupItems: List<ServiceModuleGroupItem> = emptyList()
    /**
     * True from the start of updateComboBoxItems until its deferred restore has run. While it is
     * set, editor document events are ignored, so rewriting the items and the editor text does not
     * start another filter pass.
     */
    private var isUpdatingComboBox = false
    
    /**
     * The placeholder has ids of 0, so getSelectedModuleId returns null for it and OK is refused
     * until real data replaces it.
     */
    init {
        title = "Add New Service Function"
        // Placeholder item until data is loaded
        moduleGroupComboBox.addItem(ServiceModuleGroupItem(0L, "Loading", 0L, ""))
        
        // Add search functionality
        setupSearchableComboBox()
        
        // DialogWrapper.init() builds the UI through createCenterPanel, so the components must
        // already be set up when it runs.
        init()
    }
    
    override fun createCenterPanel(): JComponent {
        val panel = JPanel(GridBagLayout())
        val gbc = GridBagConstraints()
        
        // Function Name
        gbc.gridx = 0
        gbc.gridy = 0
        gbc.anchor = GridBagConstraints.WEST
        gbc.insets = Insets(5, 5, 5, 5)
        panel.add(JBLabel("Function Name:"), gbc)
        
        gbc.gridx = 1
        gbc.fill = GridBagConstraints.HORIZONTAL
        gbc.weightx = 1.0
        // Only the preferred width is fixed here. With HORIZONTAL fill and weightx 1.0 the field
        // still stretches when the dialog widens.
        functionNameField.preferredSize = Dimension(200, functionNameField.preferredSize.height)
        panel.add(functionNameField, gbc)
        
        // Module-Group combination (searchable)
        gbc.gridx = 0
        gbc.gridy = 1
        // The same GridBagConstraints object is reused for every row, so each label must reset
        // fill and weightx. Otherwise it would take on the stretch settings of the field above it.
        gbc.fill = GridBagConstraints.NONE
        gbc.weightx = 0.0
        panel.add(JBLabel("Module-Group:"), gbc)
        
        gbc.gridx = 1
        gbc.fill = GridBagConstraints.HORIZONTAL
        gbc.weightx = 1.0
        moduleGroupComboBox.toolTipText = "Type to search or select from dropdown"
        panel.add(moduleGroupComboBox, gbc)
        
        // Status field
        gbc.gridx = 0
        gbc.gridy = 2
        gbc.fill = GridBagConstraints.NONE
        gbc.weightx = 0.0
        panel.add(JBLabel("Status:"), gbc)
        
        gbc.gridx = 1
        gbc.fill = GridBagConstraints.HORIZONTAL
        gbc.weightx = 1.0
        statusComboBox.toolTipText = "Select status"
        panel.add(statusComboBox, gbc)
        
        // Function Scope field
        gbc.gridx = 0
        gbc.gridy = 3
        gbc.fill = GridBagConstraints.NONE
        gbc.weightx = 0.0
        panel.add(JBLabel("Function Scope:"), gbc)
        
        gbc.gridx = 1
        gbc.fill = GridBagConstraints.HORIZONTAL
        gbc.weightx = 1.0
        funcScopeComboBox.toolTipText = "Select function scope"
        panel.add(funcScopeComboBox, gbc)
        
        // Description
        gbc.gridx = 0
        gbc.gridy = 4
        gbc.fill = GridBagConstraints.NONE
        gbc.weightx = 0.0
        // NORTHWEST stays set for the text area as well. weighty 1.0 gives this row all the extra
        // height when the dialog is resized.
        gbc.anchor = GridBagConstraints.NORTHWEST
        panel.add(JBLabel("Description:"), gbc)
        
        gbc.gridx = 1
        gbc.fill = GridBagConstraints.BOTH
        gbc.weightx = 1.0
        gbc.weighty = 1.0
        descriptionArea.rows = 3
        descriptionArea.lineWrap = true
        descriptionArea.wrapStyleWord = true
        descriptionArea.toolTipText = "Enter description for the service function"
        panel.add(JScrollPane(descriptionArea), gbc)
        
        return panel
    }
    
    fun getFunctionName(): String = functionNameField.text.trim()
    
    fun getSelectedModule(): String {
        // The as? cast yields null when the editable box holds plain typed text instead of an
        // item, and the method then returns "". The "No matches found" entry passes the cast and
        // returns that text as its module name.
        val selectedItem = moduleGroupComboBox.selectedItem as? ServiceModuleGroupItem
        return selectedItem?.moduleName ?: ""
    }
    
    fun getSelectedGroup(): String {
        val selectedItem = moduleGroupComboBox.selectedItem as? ServiceModuleGroupItem
        return selectedItem?.groupName ?: ""
    }
    
    fun getSelectedStatus(): Int {
        val selected = statusComboBox.selectedItem as? CodeTableStatusItem
        // Falls back to code 1 when nothing is selected, the same default that
        // populateCodeTableData picks.
        return selected?.code ?: 1
    }
    
    fun getSelectedFuncScope(): Int {
        val selected = funcScopeComboBox.selectedItem as? CodeTableFuncScopeItem
        return selected?.code ?: 1
    }
    
    fun getDescription(): String = descriptionArea.text.trim()

    /**
     * Call this after the populate methods, because it can only select items that are already in
     * the boxes. Any value with no match leaves the current selection unchanged. Any exception is
     * swallowed, so the fields set before the failure keep their values.
     */
    fun prefillFromFlexible(flexible: FlexibleApiDetail) {
        try {
            functionNameField.text = flexible.name
            functionNameField.isEditable = false
            // Flexible-specific field moduleId/groupId and fields.FuncScope if available
            val moduleId = flexible.moduleId
            val groupId = flexible.groupId
            if (moduleId > 0 && groupId > 0) {
                // Select matching module-group item if present
                for (i in 0 until moduleGroupComboBox.itemCount) {
                    val item = moduleGroupComboBox.getItemAt(i)
                    if (item.moduleId == moduleId && item.groupId == groupId) {
                        moduleGroupComboBox.selectedItem = item
                        // The editor may still show the placeholder text when the item was already selected
                        moduleGroupComboBox.editor.item = item
                        break
                    }
                }
            }
            // Status code (Int)
            val statusCode = flexible.status
            for (i in 0 until statusComboBox.itemCount) {
                val item = statusComboBox.getItemAt(i)
                if (item.code == statusCode) { statusComboBox.selectedItem = item; break }
            }
            // Function scope from fields if present
            val funcScope = flexible.fields["FuncScope"]?.let { it as? Number }?.toInt()
            if (funcScope != null) {
                for (i in 0 until funcScopeComboBox.itemCount) {
                    val item = funcScopeComboBox.getItemAt(i)
                    if (item.code == funcScope) { funcScopeComboBox.selectedItem = item; break }
                }
            }
            // Description if exists
            flexible.fields["Description"]?.let { if (it is String) descriptionArea.text = it }
        } catch (_: Exception) {
        }
    }
    
    /**
     * This only stores the list. The box changes when populateGroups runs, so groups passed in
     * before modules produce no entries.
     */
    fun populateModules(modules: List<CodeTableItem>) {
        originalModules = modules
    }
    
    fun populateGroups(groups: List<CodeTableItem>) {
        originalGroups = groups
        populateModuleGroupCombinations()
    }
    
    fun populateCodeTableData(fieldMap: CodeTableFieldMapResponse) {
        println("=== AddServiceFunctionDialog: Populating Code Table Data ===")
        
        // Populate status combo box
        println("Populating Status combo box with ${fieldMap.status.size} items")
        // The items are cleared first so that repeated calls do not add duplicates.
        statusComboBox.removeAllItems()
        fieldMap.status.forEach { status ->
            println("  Adding status: ${status.code} - ${status.description}")
            statusComboBox.addItem(status)
        }
        
        // Set default status to code 1
        fieldMap.status.find { it.code == 1 }?.let { defaultStatus ->
            statusComboBox.selectedItem = defaultStatus
            println("  Set default status to: ${defaultStatus.description}")
        }
        
        // Populate function scope combo box
        println("Populating Function Scope combo box with ${fieldMap.funcScope.size} items")
        funcScopeComboBox.removeAllItems()
        fieldMap.funcScope.forEach { funcScope ->
            println("  Adding func scope: ${funcScope.code} - ${funcScope.description}")
            funcScopeComboBox.addItem(funcScope)
        }
        
        // Set default function scope to code 1
        fieldMap.funcScope.find { it.code == 1 }?.let { defaultFuncScope ->
            funcScopeComboBox.selectedItem = defaultFuncScope
            println("  Set default func scope to: ${defaultFuncScope.description}")
        }
        
        println("=== End Populating Code Table Data ===")
    }
    
    /**
     * Example: modules [A id 1] and groups [g1 with filter 1, g2 with filter 2] give the single
     * entry A/g1, and g2 is dropped. If either list is empty, nothing changes and the placeholder
     * stays.
     */
    private fun populateModuleGroupCombinations() {
        if (originalModules.isNotEmpty() && originalGroups.isNotEmpty()) {
            val moduleGroupItems = mutableListOf<ServiceModuleGroupItem>()
            
            originalModules.forEach { module ->
                val groupsForModule = originalGroups.filter { it.filter == module.id }
                groupsForModule.forEach { group ->
                    moduleGroupItems.add(ServiceModuleGroupItem(module.id, module.text, group.id, group.text))
                }
            }
            
            allModuleGroupItems = moduleGroupItems
            updateComboBoxItems(allModuleGroupItems)
            println("Created ${allModuleGroupItems.size} module-group combinations for Service Function")
        }
    }
    
    /**
     * An id of 0 marks the placeholder and the "No matches found" entry, so both map to null, as
     * does any selection that is not an item. doOKAction rejects all of these.
     */
    fun getSelectedModuleId(): Long? {
        val item = moduleGroupComboBox.selectedItem as? ServiceModuleGroupItem
        return if (item?.moduleId == 0L) null else item?.moduleId
    }
    
    fun getSelectedGroupId(): Long? {
        val item = moduleGroupComboBox.selectedItem as? ServiceModuleGroupItem
        return if (item?.groupId == 0L) null else item?.groupId
    }
    
    /**
     * Returning without calling super.doOKAction leaves the dialog open with the error text shown.
     */
    override fun doOKAction() {
        if (getFunctionName().isEmpty()) {
            setErrorText("Function name cannot be empty")
            return
        }
        
        if (getSelectedModuleId() == null || getSelectedGroupId() == null) {
            setErrorText("Please select a valid module-group combination")
            return
        }
        
        super.doOKAction()
    }
    
    private fun setupSearchableComboBox() {
        // Make the combo box editable for search functionality
        moduleGroupComboBox.isEditable = true
        
        // Add document listener to the editor component for real-time filtering
        val editorComponent = moduleGroupComboBox.editor.editorComponent as JTextField
        editorComponent.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) = scheduleFilter()
            override fun removeUpdate(e: DocumentEvent) = scheduleFilter()
            override fun changedUpdate(e: DocumentEvent) = scheduleFilter()
            
            // Filtering is deferred because it replaces the model items and the editor text, which
            // cannot safely happen inside the document's own notification. The flag is checked a
            // second time when the deferred code runs, because an update may have begun after the
            // event was queued.
            private fun scheduleFilter() {
                if (!isUpdatingComboBox) {
                    javax.swing.SwingUtilities.invokeLater {
                        if (!isUpdatingComboBox) {
                            filterModuleGroupItems()
                        }
                    }
                }
            }
        })
    }
    
    private fun filterModuleGroupItems() {
        if (isUpdatingComboBox) return
        
        val editorComponent = moduleGroupComboBox.editor.editorComponent as JTextField
        // Example: "Sal" becomes "sal" and keeps every entry whose module name, group name or
        // display text contains "sal" in any letter case.
        val searchText = editorComponent.text.trim().lowercase()
        
        if (searchText.isEmpty()) {
            // Show all items when search is empty
            updateComboBoxItems(allModuleGroupItems)
        } else {
            // Filter items based on search text
            val filteredItems = allModuleGroupItems.filter { item ->
                item.moduleName.lowercase().contains(searchText) ||
                item.groupName.lowercase().contains(searchText) ||
                item.toString().lowercase().contains(searchText)
            }
            updateComboBoxItems(filteredItems)
            
            // Show popup if there are filtered items and field has focus
            if (filteredItems.isNotEmpty() && editorComponent.hasFocus()) {
                javax.swing.SwingUtilities.invokeLater {
                    if (!moduleGroupComboBox.isPopupVisible && !isUpdatingComboBox) {
                        moduleGroupComboBox.showPopup()
                    }
                }
            }
        }
    }
    
    /**
     * removeAllItems and addItem change the selection, which can replace the editor text. The
     * saved text, caret and selection are written back afterwards, so the user's typing survives
     * the rebuild.
     */
    private fun updateComboBoxItems(items: List<ServiceModuleGroupItem>) {
        isUpdatingComboBox = true
        try {
            // Save current state
            val editorComponent = moduleGroupComboBox.editor.editorComponent as JTextField
            val currentText = editorComponent.text
            val caretPos = editorComponent.caretPosition
            val hasSelection = editorComponent.selectionStart != editorComponent.selectionEnd
            val selectionStart = editorComponent.selectionStart
            val selectionEnd = editorComponent.selectionEnd
            
            // Update items
            moduleGroupComboBox.removeAllItems()
            if (items.isEmpty()) {
                // Adds a zero-id entry so the dropdown is not blank. The id getters treat it as no
                // selection.
                moduleGroupComboBox.addItem(ServiceModuleGroupItem(0, "No matches found", 0, ""))
            } else {
                items.forEach { moduleGroupComboBox.addItem(it) }
            }
            
            // Restore state after UI update
            javax.swing.SwingUtilities.invokeLater {
                try {
                    if (editorComponent.text != currentText) {
                        editorComponent.text = currentText
                        // Try to restore selection/caret position
                        if (hasSelection && selectionStart >= 0 && selectionEnd <= currentText.length) {
                            editorComponent.selectionStart = selectionStart
                            editorComponent.selectionEnd = selectionEnd
                        } else {
                            editorComponent.caretPosition = minOf(caretPos, currentText.length)
                        }
                    }
                } catch (e: Exception) {
                    // Ignore caret position restoration errors
                }
                isUpdatingComboBox = false
            }
        } catch (e: Exception) {
            isUpdatingComboBox = false
            throw e
        }
    }
}
