/*
 * Shows a form that collects a new API's fields, or an existing one's: restful name, module-group
 * pair, service, status, request method and type, response type, optional request and response
 * models, path, description and two Y/N flags. The caller supplies code tables through
 * populateCodeTableData and pairs through populateModules followed by populateGroups, may prefill
 * from an existing detail, and reads results through the getters after doOKAction passes. Choosing
 * type code 8 (Custom) shows a model selector whose items are fetched per module on a pooled
 * thread and applied on the EDT. Three editable combos filter on each keystroke, guarded by
 * isUpdating flags.
 */
package com.garrorio.intellij.plugins.icomposer.actions.create

import com.garrorio.intellij.plugins.icomposer.models.CodeTableAppNameItem
import com.garrorio.intellij.plugins.icomposer.models.CodeTableFieldMapResponse
import com.garrorio.intellij.plugins.icomposer.models.CodeTableItem
import com.garrorio.intellij.plugins.icomposer.models.CodeTableRequestMethodItem
import com.garrorio.intellij.plugins.icomposer.models.CodeTableRequestTypeItem
import com.garrorio.intellij.plugins.icomposer.models.CodeTableResponseTypeItem
import com.garrorio.intellij.plugins.icomposer.models.CodeTableStatusItem
import com.garrorio.intellij.plugins.icomposer.models.FlexibleApiDetail
import com.garrorio.intellij.plugins.icomposer.services.IComposerProjectService
import com.intellij.openapi.application.ApplicationManager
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
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextField
import javax.swing.SwingUtilities
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import kotlinx.coroutines.runBlocking

/**
 * Dialog for adding new APIs
 */
class AddApiDialog(
    project: Project,
    internal val projectService: IComposerProjectService
) : DialogWrapper(project, true) {

    /**
     * Code that both the request-type and response-type combos treat as Custom: selecting it shows
     * the matching model row, starts model loading, and makes doOKAction require a model.
     */
    companion object {
        private const val CUSTOM_REQUEST_TYPE_CODE = 8
        private const val CUSTOM_RESPONSE_TYPE_CODE = 8
    }

    // Form components
    private val restfulNameField = JBTextField()
    /**
     * getServiceName returns the selected item's code, and doOKAction rejects the form when that
     * is empty or nothing is selected.
     */
    private val serviceNameComboBox = ComboBox<CodeTableAppNameItem>()
    /**
     * Editable and searchable; it holds ModuleGroupItem pairs, or one placeholder with module and
     * group ids 0, which getSelectedModuleId and getSelectedGroupId report as null.
     */
    private val moduleGroupComboBox = ComboBox<ModuleGroupItem>()
    private val statusComboBox = ComboBox<CodeTableStatusItem>()
    private val requestMethodComboBox = ComboBox<CodeTableRequestMethodItem>()
    private val requestTypeComboBox = ComboBox<CodeTableRequestTypeItem>()
    private val dataModelLabel = JBLabel("Request Model:")
    /**
     * Holds the selected module's request models, or one placeholder with id -1 that
     * getSelectedRequestModelId filters out.
     */
    private val dataModelComboBox = ComboBox<DataModelItem>()
    private val responseTypeComboBox = ComboBox<CodeTableResponseTypeItem>()
    private val responseModelLabel = JBLabel("Response Model:")
    private val responseModelComboBox = ComboBox<DataModelItem>()
    private val sseCheckBox = JCheckBox("SSE (Server-Sent Events)")
    private val integrationCheckBox = JCheckBox("Disable Mask & Entity Sign")
    private val apiPathField = JBTextField()
    private val descriptionArea = JBTextArea()

    // Data for module-group combinations
    private var originalModules: List<CodeTableItem> = emptyList()
    /**
     * Each group's filter value is matched against a module id in populateModuleGroupCombinations,
     * which is how a group is tied to its module.
     */
    private var originalGroups: List<CodeTableItem> = emptyList()
    /**
     * Unfiltered list of every pair; filtering while typing only changes what the combo shows, and
     * an empty search restores this whole list.
     */
    private var allModuleGroupItems: List<ModuleGroupItem> = emptyList()
    /**
     * True while updateComboBoxItems swaps the module-group items, and until its queued text
     * restore has run; it blocks new filtering and makes the module action listener skip model
     * reloads during the swap.
     */
    private var isUpdatingComboBox = false

    /**
     * Every request type, including the Custom entry; filterRequestTypeOptions always narrows from
     * this list, because the combo itself may already hold a filtered subset.
     */
    private var allRequestTypeItems: List<CodeTableRequestTypeItem> = emptyList()
    /**
     * Request models currently loaded; loadResponseModelsForSelectedModule also reuses them when
     * non-empty, so emptying this list forces the next load on either side to fetch.
     */
    private var currentDataModelItems: List<DataModelItem> = emptyList()
    /**
     * True from the start of a request model fetch until the EDT applies its result or failure;
     * doOKAction refuses a Custom request type while it is set.
     */
    private var isDataModelLoading: Boolean = false

    // Pending model IDs for edit-more pre-fill (set during prefillFromFlexible)
    private var pendingRequestModelId: Long? = null
    /**
     * Each id is cleared only when a matching item is found, so an id with no match stays pending
     * and is tried again on every later load.
     */
    private var pendingResponseModelId: Long? = null
    /**
     * The module whose models are in currentDataModelItems; used to decide whether to reuse them,
     * and to drop a fetch's result once another module's fetch has started.
     */
    private var lastModuleIdForModels: Long? = null

    /**
     * Response-side counterpart of isDataModelLoading; doOKAction refuses a Custom response type
     * while it is set.
     */
    private var isResponseModelLoading: Boolean = false
    /** The module of the latest response model fetch; an older fetch's result is dropped. */
    private var lastModuleIdForResponseModels: Long? = null
    /**
     * Search source for the request model filter; placeholders empty it, so the document listener
     * stays idle while a placeholder is shown.
     */
    private var allDataModelItems: List<DataModelItem> = emptyList()
    private var allResponseModelItems: List<DataModelItem> = emptyList()
    /**
     * Set while the request model combo's items are replaced; its document listener ignores the
     * editor changes this causes.
     */
    private var isUpdatingDataModelComboBox: Boolean = false
    private var isUpdatingResponseModelComboBox: Boolean = false

    init {
        title = "Add New API"
        // The zero-id placeholder fails doOKAction's module-group check until populateGroups
        // replaces it with real pairs.
        moduleGroupComboBox.addItem(ModuleGroupItem(0, "Loading", 0, ""))
        // Stays disabled until updateDataModelItems installs at least one fetched model.
        dataModelComboBox.isEnabled = false
        setupSearchableComboBox()
        setupSearchableDataModelComboBox()
        setupSearchableResponseModelComboBox()
        setupRequestMethodListener()
        setupRequestTypeSelectionListener()
        setupResponseTypeSelectionListener()
        setupModuleSelectionListener()
        // DialogWrapper.init() builds the content through createCenterPanel, so the combos above
        // are already editable and wired when they are laid out.
        init()
    }

    /**
     * Lays out a two-column GridBag form with one row per field: labels in column 0 with no fill,
     * inputs in column 1 stretching horizontally with weight 1. Every row reuses one
     * GridBagConstraints object, so each label and input sets its own fill and weightx rather than
     * inheriting the previous row's values.
     */
    override fun createCenterPanel(): JComponent {
        val panel = JPanel(GridBagLayout())
        val gbc = GridBagConstraints()

        // Restful Name
        gbc.gridx = 0
        gbc.gridy = 0
        gbc.anchor = GridBagConstraints.WEST
        gbc.insets = Insets(5, 5, 5, 5)
        panel.add(JBLabel("Restful Name:"), gbc)

        gbc.gridx = 1
        gbc.fill = GridBagConstraints.HORIZONTAL
        gbc.weightx = 1.0
        // Sets a preferred width of 200 and keeps the default height; with HORIZONTAL fill and
        // weight 1 the field still widens with the dialog.
        restfulNameField.preferredSize = Dimension(200, restfulNameField.preferredSize.height)
        panel.add(restfulNameField, gbc)

        // Module-Group (searchable combo box)
        gbc.gridx = 0
        gbc.gridy = 1
        // Resets the fill and weight left over from the previous input so the label keeps its
        // natural size.
        gbc.fill = GridBagConstraints.NONE
        gbc.weightx = 0.0
        panel.add(JBLabel("Module-Group:"), gbc)

        gbc.gridx = 1
        gbc.fill = GridBagConstraints.HORIZONTAL
        gbc.weightx = 1.0
        moduleGroupComboBox.toolTipText = "Type to search or select from dropdown"
        panel.add(moduleGroupComboBox, gbc)

        // Status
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

        // Service Name
        gbc.gridx = 0
        gbc.gridy = 3
        gbc.fill = GridBagConstraints.NONE
        gbc.weightx = 0.0
        panel.add(JBLabel("Service Name:"), gbc)

        gbc.gridx = 1
        gbc.fill = GridBagConstraints.HORIZONTAL
        gbc.weightx = 1.0
        serviceNameComboBox.toolTipText = "Select service name"
        panel.add(serviceNameComboBox, gbc)

        // Request Method
        gbc.gridx = 0
        gbc.gridy = 4
        gbc.fill = GridBagConstraints.NONE
        gbc.weightx = 0.0
        panel.add(JBLabel("Request Method:"), gbc)

        gbc.gridx = 1
        gbc.fill = GridBagConstraints.HORIZONTAL
        gbc.weightx = 1.0
        requestMethodComboBox.toolTipText = "Select request method"
        panel.add(requestMethodComboBox, gbc)

        // Request Type
        gbc.gridx = 0
        gbc.gridy = 5
        gbc.fill = GridBagConstraints.NONE
        gbc.weightx = 0.0
        panel.add(JBLabel("Request Type:"), gbc)

        gbc.gridx = 1
        gbc.fill = GridBagConstraints.HORIZONTAL
        gbc.weightx = 1.0
        requestTypeComboBox.toolTipText = "Select request type"
        panel.add(requestTypeComboBox, gbc)

        // Request Model (visible only for Custom request type)
        gbc.gridx = 0
        gbc.gridy = 6
        gbc.fill = GridBagConstraints.NONE
        gbc.weightx = 0.0
        // Hidden until handleRequestTypeSelectionChange sees the Custom type, so a form with
        // another type shows no model row.
        dataModelLabel.isVisible = false
        panel.add(dataModelLabel, gbc)

        gbc.gridx = 1
        gbc.fill = GridBagConstraints.HORIZONTAL
        gbc.weightx = 1.0
        dataModelComboBox.toolTipText = "Select request data model"
        dataModelComboBox.isVisible = false
        panel.add(dataModelComboBox, gbc)

        // Response Type
        gbc.gridx = 0
        gbc.gridy = 7
        gbc.fill = GridBagConstraints.NONE
        gbc.weightx = 0.0
        panel.add(JBLabel("Response Type:"), gbc)

        gbc.gridx = 1
        gbc.fill = GridBagConstraints.HORIZONTAL
        gbc.weightx = 1.0
        responseTypeComboBox.toolTipText = "Select response type"
        panel.add(responseTypeComboBox, gbc)

        // Response Model (visible only for Custom response type)
        gbc.gridx = 0
        gbc.gridy = 8
        gbc.fill = GridBagConstraints.NONE
        gbc.weightx = 0.0
        responseModelLabel.isVisible = false
        panel.add(responseModelLabel, gbc)

        gbc.gridx = 1
        gbc.fill = GridBagConstraints.HORIZONTAL
        gbc.weightx = 1.0
        responseModelComboBox.toolTipText = "Select response data model"
        responseModelComboBox.isVisible = false
        panel.add(responseModelComboBox, gbc)

        // API Path
        gbc.gridx = 0
        gbc.gridy = 9
        gbc.fill = GridBagConstraints.NONE
        gbc.weightx = 0.0
        panel.add(JBLabel("API Path:"), gbc)

        gbc.gridx = 1
        gbc.fill = GridBagConstraints.HORIZONTAL
        gbc.weightx = 1.0
        apiPathField.preferredSize = Dimension(200, apiPathField.preferredSize.height)
        apiPathField.toolTipText = "Enter API path"
        panel.add(apiPathField, gbc)

        // Description
        gbc.gridx = 0
        gbc.gridy = 10
        gbc.fill = GridBagConstraints.NONE
        gbc.weightx = 0.0
        panel.add(JBLabel("Description:"), gbc)

        gbc.gridx = 1
        // BOTH fill lets the scroll pane take the cell's full size; rows = 3 gives the area a
        // preferred height of three text lines.
        gbc.fill = GridBagConstraints.BOTH
        gbc.weightx = 1.0
        val descriptionScroll = JScrollPane(descriptionArea)
        descriptionArea.lineWrap = true
        descriptionArea.wrapStyleWord = true
        descriptionArea.rows = 3
        descriptionScroll.verticalScrollBarPolicy = JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED
        panel.add(descriptionScroll, gbc)

        // SSE
        gbc.gridx = 0
        gbc.gridy = 11
        // Spans both columns; gridwidth is not reset afterwards, so every row added below this one
        // also spans two columns.
        gbc.gridwidth = 2
        gbc.fill = GridBagConstraints.HORIZONTAL
        gbc.weightx = 1.0
        sseCheckBox.toolTipText = "Enable Server-Sent Events"
        panel.add(sseCheckBox, gbc)

        // Integration
        gbc.gridx = 0
        gbc.gridy = 12
        gbc.gridwidth = 2
        gbc.fill = GridBagConstraints.HORIZONTAL
        gbc.weightx = 1.0
        integrationCheckBox.toolTipText = "Disable mask and entity signature"
        panel.add(integrationCheckBox, gbc)

        return panel
    }

    fun getRestfulName(): String = restfulNameField.text.trim()

    /**
     * Returns an empty string when the selection is not a ModuleGroupItem, such as typed text in
     * the editable combo; a placeholder returns its label, which is why doOKAction checks the ids
     * instead.
     */
    fun getSelectedModule(): String {
        val selectedItem = moduleGroupComboBox.selectedItem as? ModuleGroupItem
        return selectedItem?.moduleName ?: ""
    }

    fun getSelectedGroup(): String {
        val selectedItem = moduleGroupComboBox.selectedItem as? ModuleGroupItem
        return selectedItem?.groupName ?: ""
    }

    fun getServiceName(): String {
        val selected = serviceNameComboBox.selectedItem as? CodeTableAppNameItem
        return selected?.code ?: ""
    }

    /**
     * Falls back to 1 when nothing is selected, the same code populateCodeTableData picks as the
     * default.
     */
    fun getSelectedStatus(): Int {
        val selected = statusComboBox.selectedItem as? CodeTableStatusItem
        return selected?.code ?: 1
    }

    fun getSelectedRequestMethod(): Int {
        val selected = requestMethodComboBox.selectedItem as? CodeTableRequestMethodItem
        return selected?.code ?: 1
    }

    /**
     * Falls back to 0, the code filterRequestTypeOptions and populateCodeTableData choose as the
     * default type.
     */
    fun getSelectedRequestType(): Int {
        val selected = requestTypeComboBox.selectedItem as? CodeTableRequestTypeItem
        return selected?.code ?: 0
    }

    /**
     * Null unless Custom is selected. In an editable combo, text typed but not picked from the
     * list stays selected as a String, which the cast turns into null; the > 0 check rejects the
     * -1 placeholders.
     */
    fun getSelectedRequestModelId(): Long? {
        if (!isCustomRequestTypeSelected()) return null
        val selected = dataModelComboBox.selectedItem as? DataModelItem
        return selected?.id?.takeIf { it > 0 }
    }

    fun getSelectedResponseType(): Int {
        val selected = responseTypeComboBox.selectedItem as? CodeTableResponseTypeItem
        return selected?.code ?: 0
    }

    /**
     * Same rules as getSelectedRequestModelId, applied to the response model combo.
     */
    fun getSelectedResponseModelId(): Long? {
        if (!isCustomResponseTypeSelected()) return null
        val selected = responseModelComboBox.selectedItem as? DataModelItem
        return selected?.id?.takeIf { it > 0 }
    }

    fun getApiPath(): String = apiPathField.text.trim()

    fun getDescription(): String = descriptionArea.text.trim()

    /**
     * Returns Y or N, the same strings prefillFromFlexible compares against when it reads the
     * IsSse and Integration fields.
     */
    fun getIsSse(): String = if (sseCheckBox.isSelected) "Y" else "N"

    fun getIntegration(): String = if (integrationCheckBox.isSelected) "Y" else "N"

    /**
     * Pre-fill dialog fields from an existing API detail
     */
    fun prefillFromFlexible(flexible: FlexibleApiDetail) {
        // Only items already in the combos can be matched, so the code tables, modules and groups
        // must be populated first; a value with no matching item leaves the current default in
        // place. The request and response model ids are parked as pending: the deferred type
        // selections fire the type listeners, which load models and then select the pending ids.
        try {
            // Restful Name (read-only in edit mode)
            restfulNameField.text = flexible.name
            // The name cannot be edited here, so getRestfulName returns the name of the API being
            // edited.
            restfulNameField.isEditable = false

            // Module + Group
            val moduleId: Long = flexible.moduleId
            val groupId: Long = flexible.groupId
            // A zero or negative id skips the lookup; only an item whose module and group both
            // match is selected, so a pair that shares only the module is not picked.
            if (moduleId > 0 && groupId > 0) {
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

            // Service Name (AppName)
            val appName: String? = flexible.appName
            if (appName != null) {
                for (i in 0 until serviceNameComboBox.itemCount) {
                    val item = serviceNameComboBox.getItemAt(i)
                    if (item.code == appName) {
                        serviceNameComboBox.selectedItem = item
                        break
                    }
                }
            }

            // Status
            val statusCode: Int = flexible.status
            for (i in 0 until statusComboBox.itemCount) {
                val item = statusComboBox.getItemAt(i)
                if (item.code == statusCode) {
                    statusComboBox.selectedItem = item
                    break
                }
            }

            // Request Method
            val methodCode: Int? = flexible.requestMethod
            if (methodCode != null) {
                for (i in 0 until requestMethodComboBox.itemCount) {
                    val item = requestMethodComboBox.getItemAt(i)
                    if (item.code == methodCode) {
                        requestMethodComboBox.selectedItem = item
                        break
                    }
                }
            }

            // Request Type; the request model id stays pending until the data models are loaded
            val typeCode: Int? = flexible.requestType
            pendingRequestModelId = flexible.requestModelId
            if (typeCode != null) {
                // Schedule the selection after the EDT event queue processes pending items
                SwingUtilities.invokeLater {
                    // Selecting the item fires the type listener, which shows the model row when
                    // the code is 8 and starts the load that consumes pendingRequestModelId. The
                    // type is found only if the method filter, run when the method was set above,
                    // kept it in the list.
                    for (i in 0 until requestTypeComboBox.itemCount) {
                        val item = requestTypeComboBox.getItemAt(i)
                        if (item.code == typeCode) {
                            requestTypeComboBox.selectedItem = item
                            break
                        }
                    }
                }
            }

            // Response Type + Response Model
            val responseTypeCode: Int? = flexible.responseType
            pendingResponseModelId = flexible.responseModelId
            if (responseTypeCode != null) {
                // Selecting code 8 here fires handleResponseTypeSelectionChange; when request
                // models are already loaded it reuses them at once, otherwise it fetches, and
                // either path applies pendingResponseModelId.
                SwingUtilities.invokeLater {
                    for (i in 0 until responseTypeComboBox.itemCount) {
                        val item = responseTypeComboBox.getItemAt(i)
                        if (item.code == responseTypeCode) {
                            responseTypeComboBox.selectedItem = item
                            break
                        }
                    }
                }
            }

            // API Path
            val path: String? = flexible.path
            if (path != null) {
                apiPathField.text = path
            }

            // Description
            val descriptionValue: Any? = flexible.fields["Description"]
            // Only a String value is used; a missing key or a value of another type leaves the
            // area as it was.
            if (descriptionValue is String) {
                descriptionArea.text = descriptionValue
            }

            // Disable Mask & Entity Sign (Integration)
            val integrationValue: Any? = flexible.fields["Integration"]
            // Only the exact string Y checks the box; null, a missing key or any other value
            // clears it.
            integrationCheckBox.isSelected = (integrationValue == "Y")

            // SSE
            val sseValue: Any? = flexible.fields["IsSse"]
            sseCheckBox.isSelected = (sseValue == "Y")
        } catch (_: Exception) {
            // Pre-fill is best-effort; don't fail dialog creation if some fields can't be set
        }
    }

    /**
     * Only stores the list; the pairs are built when populateGroups runs, so modules must be
     * passed in first or no pairs appear.
     */
    fun populateModules(modules: List<CodeTableItem>) {
        this.originalModules = modules
    }

    /**
     * Storing the groups triggers the cross-join with the modules already stored and replaces the
     * combo's items.
     */
    fun populateGroups(groups: List<CodeTableItem>) {
        this.originalGroups = groups
        populateModuleGroupCombinations()
    }

    /**
     * Refills the service, status, method, request type and response type combos, choosing a
     * default for each. The order matters: request types go into allRequestTypeItems before the
     * method filter runs, and the response default is set before the model row is resolved. Each
     * item change also fires the combos' action listeners.
     */
    fun populateCodeTableData(fieldMap: CodeTableFieldMapResponse) {
        println("=== AddApiDialog: Populating Code Table Data ===")

        // Populate Service Names (default to api-orchestration)
        println("Populating Service Name combo box with ${fieldMap.appName.size} items")
        serviceNameComboBox.removeAllItems()
        fieldMap.appName.forEach { item ->
            println("  Adding app name: ${item.code} - ${item.description}")
            serviceNameComboBox.addItem(item)
        }
        // Set default to api-orchestration
        fieldMap.appName.find { it.code == "api-orchestration" }?.let { defaultItem ->
            serviceNameComboBox.selectedItem = defaultItem
            println("  Set default service name to: ${defaultItem.description}")
        }

        // Populate Status (default to code 1)
        println("Populating Status combo box with ${fieldMap.status.size} items")
        statusComboBox.removeAllItems()
        fieldMap.status.forEach { item ->
            println("  Adding status: ${item.code} - ${item.description}")
            statusComboBox.addItem(item)
        }
        // Set default to code 1
        fieldMap.status.find { it.code == 1 }?.let { defaultItem ->
            statusComboBox.selectedItem = defaultItem
            println("  Set default status to: ${defaultItem.description}")
        }

        // Populate Request Methods (default to GET)
        println("Populating Request Method combo box with ${fieldMap.requestMethod.size} items")
        requestMethodComboBox.removeAllItems()
        fieldMap.requestMethod.forEach { item ->
            println("  Adding method: ${item.code} - ${item.description}")
            requestMethodComboBox.addItem(item)
        }
        // Set default to GET (code: 1)
        fieldMap.requestMethod.find { it.code == 1 }?.let { defaultItem ->
            requestMethodComboBox.selectedItem = defaultItem
            println("  Set default method to: ${defaultItem.description}")
        }

        // Populate Request Types (default to None)
        val requestTypeItems = mutableListOf<CodeTableRequestTypeItem>().apply {
            addAll(fieldMap.requestType)
            if (none { it.code == CUSTOM_REQUEST_TYPE_CODE }) {
                add(CodeTableRequestTypeItem(CUSTOM_REQUEST_TYPE_CODE, emptyList(), "Custom", CUSTOM_REQUEST_TYPE_CODE))
            }
        }
        allRequestTypeItems = requestTypeItems
        println("Populating Request Type combo box with ${requestTypeItems.size} items")
        requestTypeComboBox.removeAllItems()
        requestTypeItems.forEach { item ->
            println("  Adding type: ${item.code} - ${item.description} - ConditionFields: ${item.conditionFields}")
            requestTypeComboBox.addItem(item)
        }
        // Set default to None (code: 0)
        requestTypeItems.find { it.code == 0 }?.let { defaultItem ->
            requestTypeComboBox.selectedItem = defaultItem
            println("  Set default type to: ${defaultItem.description}")
        }

        // Trigger initial filtering of request type options based on default method
        filterRequestTypeOptions()

        // Populate Response Types (default to None)
        val responseTypeItems = CodeTableResponseTypeItem.allOptions
        println("Populating Response Type combo box with ${responseTypeItems.size} fixed items")
        responseTypeComboBox.removeAllItems()
        responseTypeItems.forEach { item ->
            println("  Adding response type: ${item.code} - ${item.description}")
            responseTypeComboBox.addItem(item)
        }
        // Set default to None
        responseTypeComboBox.selectedItem = CodeTableResponseTypeItem.NONE
        println("  Set default response type to: None")

        // Resolve response data-model visibility after setting the default.
        handleResponseTypeSelectionChange()

        println("=== End Populating Code Table Data ===")
    }

    /**
     * Pairs every module with each group whose filter equals the module's id, keeping module
     * order. Example: modules 1 and 2 with groups A (filter 1), B (filter 1) and C (filter 2)
     * yield 1-A, 1-B and 2-C. A group matching no module is dropped; if either list is empty
     * nothing changes and the Loading placeholder stays.
     */
    private fun populateModuleGroupCombinations() {
        if (originalModules.isNotEmpty() && originalGroups.isNotEmpty()) {
            val moduleGroupItems = mutableListOf<ModuleGroupItem>()

            for (module in originalModules) {
                val relatedGroups = originalGroups.filter { it.filter == module.id }
                for (group in relatedGroups) {
                    moduleGroupItems.add(ModuleGroupItem(module.id, module.text, group.id, group.text))
                }
            }

            allModuleGroupItems = moduleGroupItems
            updateComboBoxItems(allModuleGroupItems)

            println("Created ${allModuleGroupItems.size} module-group combinations")
        }
    }

    /**
     * Id 0 marks the Loading and No matches found placeholders, so those report null and
     * doOKAction rejects them.
     */
    fun getSelectedModuleId(): Long? {
        val selectedItem = moduleGroupComboBox.selectedItem as? ModuleGroupItem
        return selectedItem?.moduleId?.takeIf { it != 0L }
    }

    fun getSelectedGroupId(): Long? {
        val selectedItem = moduleGroupComboBox.selectedItem as? ModuleGroupItem
        return selectedItem?.groupId?.takeIf { it != 0L }
    }

    /**
     * Runs the checks in order and stops at the first failure, showing its message and keeping the
     * dialog open; super.doOKAction closes the dialog only when every check passes.
     */
    override fun doOKAction() {
        // Validate required fields
        setErrorText(null)

        if (getRestfulName().isEmpty()) {
            setErrorText("Restful name cannot be empty")
            return
        }

        if (getServiceName().isEmpty()) {
            setErrorText("Service name cannot be empty")
            return
        }

        if (getSelectedModuleId() == null || getSelectedGroupId() == null) {
            setErrorText("Please select a valid module-group combination")
            return
        }

        // While a fetch is running, the combo holds the loading placeholder, so the wait message
        // is given instead of a missing-model error.
        if (isCustomRequestTypeSelected()) {
            if (isDataModelLoading) {
                setErrorText("Data models are still loading, please wait")
                return
            }
            if (getSelectedRequestModelId() == null) {
                setErrorText("Please select a data model for Custom request type")
                return
            }
        }

        if (isCustomResponseTypeSelected()) {
            if (isResponseModelLoading) {
                setErrorText("Response data models are still loading, please wait")
                return
            }
            if (getSelectedResponseModelId() == null) {
                setErrorText("Please select a data model for Custom response type")
                return
            }
        }

        super.doOKAction()
    }

    /**
     * Makes the module-group combo editable and filters on every change to the editor's document.
     * Filtering is queued with invokeLater because Swing forbids changing a Document from inside
     * its own listener, and rebuilding the items rewrites the editor. The flag is checked both
     * when queuing and when running, since a rebuild can start in between.
     */
    private fun setupSearchableComboBox() {
        moduleGroupComboBox.isEditable = true
        val editor = moduleGroupComboBox.editor.editorComponent as JTextField

        editor.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) = scheduleFilter()
            override fun removeUpdate(e: DocumentEvent) = scheduleFilter()
            override fun changedUpdate(e: DocumentEvent) = scheduleFilter()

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

    /**
     * Matches case-insensitively on module name, group name or the item's string form; for
     * example, typing " Ord " is trimmed and lowercased to ord and keeps every pair containing
     * ord. An empty search restores all pairs. The popup is opened later, and only when there are
     * matches, the editor has focus and no rebuild is in progress.
     */
    private fun filterModuleGroupItems() {
        if (isUpdatingComboBox) return

        val editor = moduleGroupComboBox.editor.editorComponent as JTextField
        val searchText = editor.text.trim().lowercase()

        if (searchText.isEmpty()) {
            updateComboBoxItems(allModuleGroupItems)
        } else {
            val filteredItems = allModuleGroupItems.filter { item ->
                item.moduleName.lowercase().contains(searchText) ||
                        item.groupName.lowercase().contains(searchText) ||
                        item.toString().lowercase().contains(searchText)
            }

            updateComboBoxItems(filteredItems)

            if (filteredItems.isNotEmpty() && editor.hasFocus()) {
                javax.swing.SwingUtilities.invokeLater {
                    if (!moduleGroupComboBox.isPopupVisible && !isUpdatingComboBox) {
                        moduleGroupComboBox.showPopup()
                    }
                }
            }
        }
    }

    /**
     * Saves the editor text, caret and selection before replacing the items, because
     * removeAllItems and addItem change the selection and can overwrite the editor. The restore
     * and the flag reset are queued together; if the rebuild itself throws, the flag is reset at
     * once and the exception rethrown.
     */
    private fun updateComboBoxItems(items: List<ModuleGroupItem>) {
        isUpdatingComboBox = true

        try {
            val editor = moduleGroupComboBox.editor.editorComponent as JTextField
            val currentText = editor.text
            val caretPos = editor.caretPosition
            val hasSelection = editor.selectionStart != editor.selectionEnd
            val selectionStart = editor.selectionStart
            val selectionEnd = editor.selectionEnd

            moduleGroupComboBox.removeAllItems()

            if (items.isEmpty()) {
                // Ids 0 make this entry fail getSelectedModuleId, so it cannot pass doOKAction.
                moduleGroupComboBox.addItem(ModuleGroupItem(0, "No matches found", 0, ""))
            } else {
                for (item in items) {
                    moduleGroupComboBox.addItem(item)
                }
            }

            javax.swing.SwingUtilities.invokeLater {
                try {
                    // Restoring the text fires the document listener again, but the flag is still
                    // true here, so no new filter is queued.
                    if (editor.text != currentText) {
                        editor.text = currentText
                        // A selection is restored only if it still fits the text; otherwise the
                        // caret is clamped, e.g. caret 7 with text abc moves to 3.
                        if (hasSelection && selectionStart >= 0 && selectionEnd <= currentText.length) {
                            editor.selectionStart = selectionStart
                            editor.selectionEnd = selectionEnd
                        } else {
                            editor.caretPosition = minOf(caretPos, currentText.length)
                        }
                    }
                } catch (_: Exception) {
                    // Ignore exceptions during text restoration
                }
                isUpdatingComboBox = false
            }
        } catch (e: Exception) {
            isUpdatingComboBox = false
            throw e
        }
    }

    /**
     * Each method change reruns the request type filter, which also refreshes the model row.
     */
    private fun setupRequestMethodListener() {
        requestMethodComboBox.addActionListener {
            filterRequestTypeOptions()
        }
    }

    /**
     * Used for fetched models and for placeholders with id -1; toString returns only the name, so
     * the combos display the name and the filters match on it.
     */
    data class DataModelItem(
        val id: Long,
        val name: String
    ) {
        override fun toString(): String = name
    }

    /**
     * Rebuilds the request type combo from allRequestTypeItems for the current method. A type with
     * no condition fields always stays; otherwise at least one condition must allow the method,
     * where code 1 needs isGet Y and code 2 needs isPost Y, and any other method code matches no
     * condition. Example: a single condition with isGet Y and isPost N shows the type for method 1
     * but hides it for method 2.
     */
    private fun filterRequestTypeOptions() {
        if (allRequestTypeItems.isEmpty()) return

        val selectedMethod = requestMethodComboBox.selectedItem as? CodeTableRequestMethodItem
        if (selectedMethod == null) {
            // If no method selected, show all options
            println("No request method selected, showing all ${allRequestTypeItems.size} request type options")
            requestTypeComboBox.removeAllItems()
            allRequestTypeItems.forEach { item ->
                requestTypeComboBox.addItem(item)
            }
        } else {
            // Filter options based on selected method using ConditionFields
            val isGetMethod = selectedMethod.code == 1  // Get = 1
            val isPostMethod = selectedMethod.code == 2 // Post = 2

            println("Request method selected: ${selectedMethod.description} (Code: ${selectedMethod.code})")
            println("IsGetMethod: $isGetMethod, IsPostMethod: $isPostMethod")

            val filteredOptions = allRequestTypeItems.filter { option ->
                if (option.conditionFields.isEmpty()) {
                    // Always show types with no conditions
                    println("  Type ${option.description} has no condition fields, including")
                    true
                } else {
                    // Check if any condition field matches the selected method
                    var matchesAnyCondition = false
                    for (conditionField in option.conditionFields) {
                        val isGetAllowed = isGetMethod && conditionField.isGet == "Y"
                        val isPostAllowed = isPostMethod && conditionField.isPost == "Y"
                        println("    Checking condition: IsGet=${conditionField.isGet}, IsPost=${conditionField.isPost}")
                        println("    Matches GET: $isGetAllowed, Matches POST: $isPostAllowed")
                        if (isGetAllowed || isPostAllowed) {
                            matchesAnyCondition = true
                            break
                        }
                    }
                    println("  Type ${option.description} matches: $matchesAnyCondition")
                    matchesAnyCondition
                }
            }

            println("Filtered ${filteredOptions.size} request type options for method ${selectedMethod.description}")

            // Update combo box with filtered options
            val currentSelection = requestTypeComboBox.selectedItem
            requestTypeComboBox.removeAllItems()
            filteredOptions.forEach { item ->
                requestTypeComboBox.addItem(item)
            }

            // Try to restore previous selection if it's still available
            if (currentSelection != null && filteredOptions.contains(currentSelection)) {
                requestTypeComboBox.selectedItem = currentSelection
            } else {
                // Otherwise select the item with code 0
                filteredOptions.find { it.code == 0 }?.let { defaultItem ->
                    requestTypeComboBox.selectedItem = defaultItem
                }
            }
        }

        // Runs once more after the rebuild, so the model row reflects the final selection whatever
        // intermediate selections the listener saw.
        handleRequestTypeSelectionChange()
    }

    private fun setupRequestTypeSelectionListener() {
        requestTypeComboBox.addActionListener {
            handleRequestTypeSelectionChange()
        }
    }

    private fun setupResponseTypeSelectionListener() {
        responseTypeComboBox.addActionListener {
            handleResponseTypeSelectionChange()
        }
    }

    /**
     * A new module-group selection forces a refetch for any Custom model row, skipping the reuse
     * checks that would keep models from the old module. Selection changes caused by
     * updateComboBoxItems rebuilding the list while the user types are ignored, so typing starts
     * no fetches.
     */
    private fun setupModuleSelectionListener() {
        moduleGroupComboBox.addActionListener {
            if (isUpdatingComboBox) return@addActionListener
            if (isCustomRequestTypeSelected()) {
                loadDataModelsForSelectedModule(force = true)
            }
            if (isCustomResponseTypeSelected()) {
                loadResponseModelsForSelectedModule(force = true)
            }
        }
    }

    /**
     * Shows the model row and loads models for the Custom type; any other type hides the row and
     * empties its combo.
     */
    private fun handleRequestTypeSelectionChange() {
        val shouldShow = isCustomRequestTypeSelected()
        setDataModelSelectorVisible(shouldShow)
        if (shouldShow) {
            loadDataModelsForSelectedModule()
        } else {
            clearDataModelSelection()
        }
    }

    /**
     * False when nothing, or a non-item value, is selected.
     */
    private fun isCustomRequestTypeSelected(): Boolean {
        val selectedType = requestTypeComboBox.selectedItem as? CodeTableRequestTypeItem
        return selectedType?.code == CUSTOM_REQUEST_TYPE_CODE
    }

    private fun setDataModelSelectorVisible(visible: Boolean) {
        dataModelLabel.isVisible = visible
        dataModelComboBox.isVisible = visible
    }

    /**
     * Without force, models already loaded for the same module are reused and only a pending edit
     * id is applied. Otherwise it records the module, shows a loading placeholder and fetches on a
     * pooled thread, where runBlocking blocks that thread rather than the EDT. Results apply only
     * if lastModuleIdForModels is unchanged: selecting module 5 and then 7 before 5's fetch
     * returns discards 5's result.
     */
    private fun loadDataModelsForSelectedModule(force: Boolean = false) {
        val moduleId = getSelectedModuleId()
        if (moduleId == null) {
            // Clearing the id also makes any fetch still running drop its result, since its module
            // no longer matches.
            lastModuleIdForModels = null
            showDataModelPlaceholder("Select Module first")
            return
        }
        // Reuse also requires a non-empty list, so an earlier empty or failed load is always
        // fetched again.
        if (!force && lastModuleIdForModels == moduleId && currentDataModelItems.isNotEmpty()) {
            // If there's a pending selection (edit-more mode), try to apply it
            val pending = pendingRequestModelId
            if (pending != null) {
                selectDataModelById(pending)
            }
            return
        }

        lastModuleIdForModels = moduleId
        isDataModelLoading = true
        showDataModelPlaceholder("Loading data models...")

        ApplicationManager.getApplication().executeOnPooledThread {
            try {
                val response = runBlocking { loadDataModelsForModule(moduleId) }
                // Entries without an id or a name are dropped, and the rest are sorted by name for
                // the combo.
                val items = response
                    .mapNotNull { json ->
                        val id = json.id ?: return@mapNotNull null
                        val name = json.name ?: return@mapNotNull null
                        DataModelItem(id, name)
                    }
                    .sortedBy { it.name }

                javax.swing.SwingUtilities.invokeLater {
                    // A newer fetch for another module has started, so this result is dropped and
                    // the newer one will clear the loading flag.
                    if (lastModuleIdForModels != moduleId) return@invokeLater
                    isDataModelLoading = false
                    updateDataModelItems(items)
                }
            } catch (e: Exception) {
                // The error is logged from the pooled thread; the placeholder and notification are
                // shown only if this fetch is still the latest.
                projectService.log("Failed to load data models for module $moduleId: ${e.message}")
                javax.swing.SwingUtilities.invokeLater {
                    if (lastModuleIdForModels != moduleId) return@invokeLater
                    isDataModelLoading = false
                    showDataModelPlaceholder("Failed to load data models")
                    projectService.showNotification("Failed to load data models: ${e.message}")
                }
            }
        }
    }

    /**
     * Empties both request lists, so the search listener stays idle and the response side will not
     * reuse old models, then shows one disabled entry with id -1; the flag keeps the item swap
     * from starting a filter.
     */
    private fun showDataModelPlaceholder(text: String) {
        allDataModelItems = emptyList()
        currentDataModelItems = emptyList()
        isUpdatingDataModelComboBox = true
        try {
            dataModelComboBox.removeAllItems()
            dataModelComboBox.addItem(DataModelItem(-1, text))
            dataModelComboBox.isEnabled = false
        } finally {
            isUpdatingDataModelComboBox = false
        }
    }

    /**
     * Installs the fetched models as both search source and cache; an empty result shows a
     * disabled No data models found entry with id -1. A pending edit id is applied only when there
     * are items to match.
     */
    private fun updateDataModelItems(items: List<DataModelItem>) {
        allDataModelItems = items
        currentDataModelItems = items
        isUpdatingDataModelComboBox = true
        try {
            dataModelComboBox.removeAllItems()
            if (items.isEmpty()) {
                dataModelComboBox.addItem(DataModelItem(-1, "No data models found"))
                dataModelComboBox.isEnabled = false
            } else {
                items.forEach { dataModelComboBox.addItem(it) }
                dataModelComboBox.isEnabled = true
                // Apply pending selection for edit-more mode
                val pending = pendingRequestModelId
                if (pending != null) {
                    selectDataModelById(pending)
                }
            }
        } finally {
            isUpdatingDataModelComboBox = false
        }
    }

    /**
     * Clears the pending id only on a match; with no match it stays and is tried on the next load.
     */
    private fun selectDataModelById(id: Long) {
        for (i in 0 until dataModelComboBox.itemCount) {
            val item = dataModelComboBox.getItemAt(i)
            if (item.id == id) {
                dataModelComboBox.selectedItem = item
                pendingRequestModelId = null
                return
            }
        }
    }

    /**
     * Empties the combo without a placeholder. lastModuleIdForModels is kept, but since
     * currentDataModelItems becomes empty, the next Custom selection fetches again.
     */
    private fun clearDataModelSelection() {
        if (!isCustomRequestTypeSelected()) {
            dataModelComboBox.removeAllItems()
            currentDataModelItems = emptyList()
            dataModelComboBox.isEnabled = false
        }
    }

    // Response Model management
    private fun isCustomResponseTypeSelected(): Boolean {
        val selectedType = responseTypeComboBox.selectedItem as? CodeTableResponseTypeItem
        return selectedType?.code == CUSTOM_RESPONSE_TYPE_CODE
    }

    /**
     * Same show-or-clear logic as the request side, driven by the response type combo.
     */
    private fun handleResponseTypeSelectionChange() {
        val shouldShow = isCustomResponseTypeSelected()
        setResponseModelSelectorVisible(shouldShow)
        if (shouldShow) {
            loadResponseModelsForSelectedModule()
        } else {
            clearResponseModelSelection()
        }
    }

    private fun setResponseModelSelectorVisible(visible: Boolean) {
        responseModelLabel.isVisible = visible
        responseModelComboBox.isVisible = visible
    }

    /**
     * Without force, it takes whatever request models are currently loaded, if any, instead of
     * fetching. A fetch records lastModuleIdForResponseModels, and its result or failure is
     * applied on the EDT only if that id is still the latest.
     */
    private fun loadResponseModelsForSelectedModule(force: Boolean = false) {
        val moduleId = getSelectedModuleId()
        if (moduleId == null) {
            showResponseModelPlaceholder("Select Module first")
            return
        }
        // Reuse cached data model items if available (same source as request model)
        if (!force && currentDataModelItems.isNotEmpty()) {
            updateResponseModelItems(currentDataModelItems)
            val pending = pendingResponseModelId
            if (pending != null) {
                selectResponseModelById(pending)
            }
            return
        }

        lastModuleIdForResponseModels = moduleId
        isResponseModelLoading = true
        showResponseModelPlaceholder("Loading data models...")

        ApplicationManager.getApplication().executeOnPooledThread {
            try {
                val response = runBlocking { loadResponseModelsForModule(moduleId) }
                // Same conversion as for request models: entries lacking an id or a name are
                // dropped and the rest are sorted by name.
                val items = response
                    .mapNotNull { json ->
                        val id = json.id ?: return@mapNotNull null
                        val name = json.name ?: return@mapNotNull null
                        DataModelItem(id, name)
                    }
                    .sortedBy { it.name }

                javax.swing.SwingUtilities.invokeLater {
                    // A fetch for another module started later, so this result is dropped.
                    if (lastModuleIdForResponseModels != moduleId) return@invokeLater
                    isResponseModelLoading = false
                    updateResponseModelItems(items)
                }
            } catch (e: Exception) {
                projectService.log("Failed to load response data models for module $moduleId: ${e.message}")
                javax.swing.SwingUtilities.invokeLater {
                    if (lastModuleIdForResponseModels != moduleId) return@invokeLater
                    isResponseModelLoading = false
                    showResponseModelPlaceholder("Failed to load data models")
                    projectService.showNotification("Failed to load data models: ${e.message}")
                }
            }
        }
    }

    /**
     * Clears only the response search source; currentDataModelItems belongs to the request side
     * and is left as it is.
     */
    private fun showResponseModelPlaceholder(text: String) {
        allResponseModelItems = emptyList()
        isUpdatingResponseModelComboBox = true
        try {
            responseModelComboBox.removeAllItems()
            responseModelComboBox.addItem(DataModelItem(-1, text))
            responseModelComboBox.isEnabled = false
        } finally {
            isUpdatingResponseModelComboBox = false
        }
    }

    /**
     * Replaces the response items without touching currentDataModelItems; an empty list shows a
     * disabled id -1 entry, and a pending edit id is applied only when items exist.
     */
    private fun updateResponseModelItems(items: List<DataModelItem>) {
        allResponseModelItems = items
        isUpdatingResponseModelComboBox = true
        try {
            responseModelComboBox.removeAllItems()
            if (items.isEmpty()) {
                responseModelComboBox.addItem(DataModelItem(-1, "No data models found"))
                responseModelComboBox.isEnabled = false
            } else {
                items.forEach { responseModelComboBox.addItem(it) }
                responseModelComboBox.isEnabled = true
                val pending = pendingResponseModelId
                if (pending != null) {
                    selectResponseModelById(pending)
                }
            }
        } finally {
            isUpdatingResponseModelComboBox = false
        }
    }

    /**
     * Clears pendingResponseModelId only when an item with this id is found.
     */
    private fun selectResponseModelById(id: Long) {
        for (i in 0 until responseModelComboBox.itemCount) {
            val item = responseModelComboBox.getItemAt(i)
            if (item.id == id) {
                responseModelComboBox.selectedItem = item
                pendingResponseModelId = null
                return
            }
        }
    }

    /**
     * Empties the combo without a placeholder; the next Custom selection either reuses loaded
     * request models or fetches.
     */
    private fun clearResponseModelSelection() {
        if (!isCustomResponseTypeSelected()) {
            responseModelComboBox.removeAllItems()
            responseModelComboBox.isEnabled = false
        }
    }

    /**
     * Same queued filter pattern as the module-group combo, but it also stays idle while
     * allResponseModelItems is empty, so typing over a placeholder starts no filter.
     */
    private fun setupSearchableResponseModelComboBox() {
        responseModelComboBox.isEditable = true
        val editor = responseModelComboBox.editor.editorComponent as JTextField
        editor.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) = scheduleFilter()
            override fun removeUpdate(e: DocumentEvent) = scheduleFilter()
            override fun changedUpdate(e: DocumentEvent) = scheduleFilter()

            private fun scheduleFilter() {
                if (!isUpdatingResponseModelComboBox && allResponseModelItems.isNotEmpty()) {
                    javax.swing.SwingUtilities.invokeLater {
                        if (!isUpdatingResponseModelComboBox) {
                            filterResponseModelItems()
                        }
                    }
                }
            }
        })
    }

    /**
     * Keeps models whose name contains the trimmed, lowercased text; for example, " user " matches
     * UserProfile. It sets the flag itself and clears it in the queued step after the editor text
     * is restored, then opens the popup if there are matches and the editor has focus.
     */
    private fun filterResponseModelItems() {
        if (isUpdatingResponseModelComboBox) return

        val editor = responseModelComboBox.editor.editorComponent as JTextField
        val searchText = editor.text.trim().lowercase()
        isUpdatingResponseModelComboBox = true

        try {
            val filteredItems = if (searchText.isEmpty()) {
                allResponseModelItems
            } else {
                allResponseModelItems.filter { item ->
                    item.name.lowercase().contains(searchText)
                }
            }

            // The untrimmed text is saved, so the restore brings back exactly what the user typed,
            // spaces included.
            val currentText = editor.text
            val caretPos = editor.caretPosition

            responseModelComboBox.removeAllItems()
            if (filteredItems.isEmpty()) {
                // The id -1 entry makes getSelectedResponseModelId return null, so doOKAction asks
                // for a model while no match is shown.
                responseModelComboBox.addItem(DataModelItem(-1, "No matches found"))
            } else {
                filteredItems.forEach { responseModelComboBox.addItem(it) }
            }

            // The flag stays set until this queued step, so the document events fired by restoring
            // the text do not start another filter.
            javax.swing.SwingUtilities.invokeLater {
                try {
                    if (editor.text != currentText) {
                        editor.text = currentText
                        editor.caretPosition = minOf(caretPos, currentText.length)
                    }
                } catch (_: Exception) {
                    // Ignore text restoration exceptions
                }
                isUpdatingResponseModelComboBox = false

                if (filteredItems.isNotEmpty() && editor.hasFocus() && !responseModelComboBox.isPopupVisible) {
                    responseModelComboBox.showPopup()
                }
            }
        } catch (e: Exception) {
            isUpdatingResponseModelComboBox = false
            throw e
        }
    }

    /**
     * Request-side copy of the response model setup, guarded by allDataModelItems and
     * isUpdatingDataModelComboBox.
     */
    private fun setupSearchableDataModelComboBox() {
        dataModelComboBox.isEditable = true
        val editor = dataModelComboBox.editor.editorComponent as JTextField
        editor.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) = scheduleFilter()
            override fun removeUpdate(e: DocumentEvent) = scheduleFilter()
            override fun changedUpdate(e: DocumentEvent) = scheduleFilter()

            private fun scheduleFilter() {
                if (!isUpdatingDataModelComboBox && allDataModelItems.isNotEmpty()) {
                    javax.swing.SwingUtilities.invokeLater {
                        if (!isUpdatingDataModelComboBox) {
                            filterDataModelItems()
                        }
                    }
                }
            }
        })
    }

    /**
     * Same steps as filterResponseModelItems on the request model combo, with allDataModelItems as
     * the source.
     */
    private fun filterDataModelItems() {
        if (isUpdatingDataModelComboBox) return

        val editor = dataModelComboBox.editor.editorComponent as JTextField
        val searchText = editor.text.trim().lowercase()
        isUpdatingDataModelComboBox = true

        try {
            val filteredItems = if (searchText.isEmpty()) {
                allDataModelItems
            } else {
                allDataModelItems.filter { item ->
                    item.name.lowercase().contains(searchText)
                }
            }

            val currentText = editor.text
            val caretPos = editor.caretPosition

            dataModelComboBox.removeAllItems()
            if (filteredItems.isEmpty()) {
                // The id -1 entry makes getSelectedRequestModelId return null, so doOKAction asks
                // for a model while no match is shown.
                dataModelComboBox.addItem(DataModelItem(-1, "No matches found"))
            } else {
                filteredItems.forEach { dataModelComboBox.addItem(it) }
            }

            javax.swing.SwingUtilities.invokeLater {
                try {
                    if (editor.text != currentText) {
                        editor.text = currentText
                        editor.caretPosition = minOf(caretPos, currentText.length)
                    }
                } catch (_: Exception) {
                    // Ignore text restoration exceptions
                }
                // Cleared only after the text restore, so the restore's own document events start
                // no new filter.
                isUpdatingDataModelComboBox = false

                if (filteredItems.isNotEmpty() && editor.hasFocus() && !dataModelComboBox.isPopupVisible) {
                    dataModelComboBox.showPopup()
                }
            }
        } catch (e: Exception) {
            isUpdatingDataModelComboBox = false
            throw e
        }
    }
}
