// Stand-in for the IntelliJ Platform's com.intellij.openapi.options.ShowSettingsUtil (see README: stubs/intellij).
package com.intellij.openapi.options

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.Dialog
import java.awt.FlowLayout
import java.awt.KeyboardFocusManager
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.WindowConstants

class ShowSettingsUtil {
    /**
     * Shows [configurable] in a modal dialog (reset() on open, disposeUIResources() on close). OK and Apply call
     * apply() when the page is modified and save the settings; a ConfigurationException's message is shown and the
     * dialog stays open. Returns whether it was closed with OK.
     */
    fun editConfigurable(project: Project?, configurable: Configurable): Boolean {
        val owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
        val dialog = JDialog(owner, configurable.getDisplayName(), Dialog.ModalityType.APPLICATION_MODAL)
        var ok = false
        fun apply(): Boolean = try {
            if (configurable.isModified()) configurable.apply()
            ApplicationManager.getApplication().saveAll()
            true
        } catch (e: ConfigurationException) {
            JOptionPane.showMessageDialog(dialog, e.message, "Cannot Save Settings", JOptionPane.ERROR_MESSAGE)
            false
        }
        val buttons = JPanel(FlowLayout(FlowLayout.RIGHT))
        buttons.add(JButton("OK").apply { addActionListener { if (apply()) { ok = true; dialog.dispose() } } })
        buttons.add(JButton("Cancel").apply { addActionListener { dialog.dispose() } })
        buttons.add(JButton("Apply").apply { addActionListener { apply() } })
        dialog.add(configurable.createComponent() ?: JPanel(), BorderLayout.CENTER)
        dialog.add(buttons, BorderLayout.SOUTH)
        dialog.rootPane.defaultButton = buttons.getComponent(0) as JButton
        dialog.defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
        configurable.reset()
        dialog.pack()
        dialog.setLocationRelativeTo(owner)
        dialog.isVisible = true
        configurable.disposeUIResources()
        return ok
    }

    companion object {
        @JvmStatic
        fun getInstance(): ShowSettingsUtil = ApplicationManager.getApplication().getService(ShowSettingsUtil::class.java)
    }
}
