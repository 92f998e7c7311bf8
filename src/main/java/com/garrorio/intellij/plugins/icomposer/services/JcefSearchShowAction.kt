/*
 * Opens the search bar and focuses its field with any previous query selected.
 */
package com.garrorio.intellij.plugins.icomposer.services

import java.awt.event.ActionEvent

import javax.swing.AbstractAction
import javax.swing.JPanel
import javax.swing.JTextField

internal class JcefSearchShowAction(
    private val searchPanel: JPanel,
    private val searchField: JTextField,
) : AbstractAction() {
    override fun actionPerformed(e: ActionEvent) {
        searchPanel.isVisible = true
        searchField.requestFocus()
        // Selected old text is replaced by the first keystroke of a new query.
        searchField.selectAll()
    }
}
