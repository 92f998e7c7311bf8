package com.garrorio.intellij.plugins.icomposer.services

import com.intellij.ui.jcef.JBCefBrowser

import java.awt.event.ActionEvent

import javax.swing.AbstractAction
import javax.swing.JPanel

/** Collapse the bar, clear the highlight in the CEF, and return focus to the inner
 *  content panel. */
internal class BrowserSearchHideAction(
    private val searchPanel: JPanel,
    private val jbCefBrowser: JBCefBrowser,
    private val contentPanel: JPanel,
) : AbstractAction() {
    override fun actionPerformed(e: ActionEvent) {
        searchPanel.isVisible = false
        // Passing true clears the highlighted match; focus then moves to the content panel because
        // the field is now hidden.
        jbCefBrowser.cefBrowser.stopFinding(true)
        contentPanel.requestFocus()
    }
}
