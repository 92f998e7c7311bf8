package com.garrorio.intellij.plugins.icomposer.services

import java.awt.event.ActionEvent

import javax.swing.AbstractAction
import javax.swing.JPanel
import javax.swing.JTextField

/** Reveal the bar and focus the field with existing text selected so the user can
 *  start typing a new query. */
internal class BrowserSearchShowAction(
    private val searchPanel: JPanel,
    private val searchField: JTextField,
) : AbstractAction() {
    override fun actionPerformed(e: ActionEvent) {
        // The bar must be made visible before focusing, since Swing will not focus a hidden field.
        searchPanel.isVisible = true
        searchField.requestFocus()
        searchField.selectAll()
    }
}
