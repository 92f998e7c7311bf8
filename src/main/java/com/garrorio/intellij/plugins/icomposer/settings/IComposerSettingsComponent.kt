/*
 * Builds a two-column label and field form on a GridBagLayout. Each value is exposed as a property
 * that reads and writes its Swing component directly, so the form keeps no copy of the values. Two
 * rules tie fields together. The DEV user, password and tenant fields are enabled only while the
 * same-as-MC box is clear. The Git address and branch fields are enabled only while the code
 * source is BIZASSET. updateEnabledFields re-applies both rules; it runs from the box and combo
 * listeners, from the devSameAsMc setter, and once at the end of init.
 */
package com.garrorio.intellij.plugins.icomposer.settings

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBTextField
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JPasswordField

/**
 * The form of the iComposer settings page, read and written by IComposerSettingsConfigurable.
 * "DEV" is the Test environment. While DEV is the same as MC, its user, password and tenant are
 * disabled; the Git address and branch apply only to the BizAsset code source.
 */
class IComposerSettingsComponent(project: Project) {

    private val mcUrlField = JBTextField()
    private val mcUserNameField = JBTextField()
    private val mcPasswordField = JPasswordField()
    private val mcTenantCodeField = JBTextField()
    private val testUrlField = JBTextField()
    private val devSameAsMcBox = JCheckBox("DEV uses the MC user, password and tenant")
    private val testUserNameField = JBTextField()
    private val testPasswordField = JPasswordField()
    private val testTenantCodeField = JBTextField()
    private val autoLoadPomBox = JCheckBox("Load the POM on startup")
    private val autoLoadLingmaRulesBox = JCheckBox("Load the agent rules on startup")
    private val codeSourceCombo = ComboBox<CodeSource>()
    private val gitAddressField = JBTextField()
    private val branchNameField = JBTextField()

    val panel: JComponent = JPanel(GridBagLayout())

    init {
        // Values are added in declaration order, and the combo selects the first one added, so a
        // fresh form starts on the first CodeSource.
        CodeSource.values().forEach { codeSourceCombo.addItem(it) }
        // The list order is the on-screen row order. An empty label leaves the left cell blank for
        // a check box, whose own text serves as its label.
        val rows = listOf<Pair<String, JComponent>>(
            "MC URL:" to mcUrlField,
            "MC User Name:" to mcUserNameField,
            "MC Password:" to mcPasswordField,
            "MC Tenant Code:" to mcTenantCodeField,
            "DEV URL:" to testUrlField,
            "" to devSameAsMcBox,
            "DEV User Name:" to testUserNameField,
            "DEV Password:" to testPasswordField,
            "DEV Tenant Code:" to testTenantCodeField,
            "" to autoLoadPomBox,
            "" to autoLoadLingmaRulesBox,
            "Code Source:" to codeSourceCombo,
            "Git Address:" to gitAddressField,
            "Branch Name:" to branchNameField
        )
        rows.forEachIndexed { i, (label, field) ->
            val gbc = GridBagConstraints().apply {
                // GridBagLayout copies the constraints when a component is added. Changing gbc
                // afterwards for the field therefore leaves the label at gridx 0 with no weight,
                // while the field at gridx 1 takes all the extra width and stretches horizontally.
                gridx = 0; gridy = i; anchor = GridBagConstraints.WEST; insets = Insets(4, 4, 4, 4)
            }
            panel.add(JBLabel(label), gbc)
            panel.add(field, gbc.apply { gridx = 1; weightx = 1.0; fill = GridBagConstraints.HORIZONTAL })
        }
        // Takes the spare height so the rows stay at the top.
        panel.add(JPanel(), GridBagConstraints().apply { gridy = rows.size; weighty = 1.0 })
        devSameAsMcBox.addActionListener { updateEnabledFields() }
        codeSourceCombo.addActionListener { updateEnabledFields() }
        // Applies the enable rules to the initial state, before any setter or listener has run.
        updateEnabledFields()
    }

    private fun updateEnabledFields() {
        listOf(testUserNameField, testPasswordField, testTenantCodeField).forEach { it.isEnabled = !devSameAsMc }
        listOf(gitAddressField, branchNameField).forEach { it.isEnabled = bizAssetEnabled }
    }

    var mcUrl: String by textOf(mcUrlField)
    var mcUserName: String by textOf(mcUserNameField)
    var mcUserPassword: String by textOf(mcPasswordField)
    var mcTenantCode: String by textOf(mcTenantCodeField)
    var testUrl: String by textOf(testUrlField)
    var testUserName: String by textOf(testUserNameField)
    var testUserPassword: String by textOf(testPasswordField)
    var testTenantCode: String by textOf(testTenantCodeField)
    var gitAddress: String by textOf(gitAddressField)
    var branchName: String by textOf(branchNameField)

    var devSameAsMc: Boolean
        get() = devSameAsMcBox.isSelected
        set(value) { devSameAsMcBox.isSelected = value; updateEnabledFields() }
    var autoLoadPom: Boolean
        get() = autoLoadPomBox.isSelected
        set(value) { autoLoadPomBox.isSelected = value }
    var autoLoadLingmaRules: Boolean
        get() = autoLoadLingmaRulesBox.isSelected
        set(value) { autoLoadLingmaRulesBox.isSelected = value }
    var codeSource: CodeSource
        get() = codeSourceCombo.selectedItem as? CodeSource ?: CodeSource.DEV
        set(value) { codeSourceCombo.selectedItem = value }

    val bizAssetEnabled: Boolean
        get() = codeSource == CodeSource.BIZASSET

    /**
     * The form shows no inline errors: apply() reports them as a ConfigurationException.
     */
    fun clearValidationErrors() {}

    /**
     * The form holds no listeners or resources outside its own Swing components.
     */
    fun dispose() {}

    /**
     * Returns an anonymous object whose getValue and setValue operators forward to the component's
     * text. This is how each String property above stays bound to its field, with nothing cached
     * in between.
     */
    private fun textOf(field: javax.swing.text.JTextComponent) = object {
        operator fun getValue(thisRef: Any?, property: Any?): String = field.text
        operator fun setValue(thisRef: Any?, property: Any?, value: String) { field.text = value }
    }
}
