/*
 * Closes the search bar, ends the browser search and returns focus to the content panel.
 */
package com.garrorio.intellij.plugins.icomposer.services

import com.intellij.ui.jcef.JBCefBrowser

import java.awt.event.ActionEvent

import javax.swing.AbstractAction
import javax.swing.JPanel

internal class JcefSearchHideAction(
    private val searchPanel: JPanel,
    private val jbCefBrowser: JBCefBrowser,
    private val contentPanel: JPanel,
) : AbstractAction() {
    override fun actionPerformed(e: ActionEvent) {
        searchPanel.isVisible = false
        // Passing true also clears the highlighted match.
        jbCefBrowser.cefBrowser.stopFinding(true)
        contentPanel.requestFocus()
    }
}
