/*
 * Searches the embedded browser page case-insensitively for the field's text each time the
 * listener fires.
 */
package com.garrorio.intellij.plugins.icomposer.services

import com.intellij.ui.jcef.JBCefBrowser

import java.awt.event.ActionEvent
import java.awt.event.ActionListener

import javax.swing.JTextField

internal class JcefSearchAction(
    private val searchField: JTextField,
    private val jbCefBrowser: JBCefBrowser,
) : ActionListener {
    override fun actionPerformed(e: ActionEvent?) {
        val text = searchField.text
        if (text.isNotEmpty()) {
            // The final true (findNext) steps to the next match on repeated firings.
            jbCefBrowser.cefBrowser.find(text, true, false, true)
        }
    }
}
