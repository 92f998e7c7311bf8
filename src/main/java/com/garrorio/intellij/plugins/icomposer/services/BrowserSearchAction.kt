/*
 * Searches the embedded browser page for the field's current text whenever the listener fires.
 */
package com.garrorio.intellij.plugins.icomposer.services

import com.intellij.ui.jcef.JBCefBrowser

import java.awt.event.ActionEvent
import java.awt.event.ActionListener

import javax.swing.JTextField

/** Forwards a non-empty query to `CefBrowser.find(..., forward = true)`. */
internal class BrowserSearchAction(
    private val searchField: JTextField,
    private val jbCefBrowser: JBCefBrowser,
) : ActionListener {
    override fun actionPerformed(e: ActionEvent?) {
        val text = searchField.text
        if (text.isNotEmpty()) {
            // Case-insensitive; findNext true makes repeated firings with unchanged text advance
            // to the next match.
            jbCefBrowser.cefBrowser.find(text, true, false, true)
        }
    }
}
