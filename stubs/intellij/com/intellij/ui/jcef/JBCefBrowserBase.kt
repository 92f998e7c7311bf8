// Stand-in for the IntelliJ Platform's com.intellij.ui.jcef.JBCefBrowserBase (see README: stubs/intellij).
package com.intellij.ui.jcef

import org.cef.browser.CefBrowser
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTextField

/** A browser stand-in: a panel that shows the address it was given; no page is fetched or drawn. */
abstract class JBCefBrowserBase {
    private val address = JTextField().apply { isEditable = false }
    val cefBrowser = CefBrowser()
    val jbCefClient = JBCefClient()
    val component: JComponent = JPanel(BorderLayout()).apply { add(address, BorderLayout.NORTH) }

    fun loadURL(url: String) {
        cefBrowser.url = url
        address.text = url
    }

    fun dispose() {}
}
