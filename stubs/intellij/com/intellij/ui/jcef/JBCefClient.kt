// Stand-in for the IntelliJ Platform's com.intellij.ui.jcef.JBCefClient (see README: stubs/intellij).
package com.intellij.ui.jcef

import org.cef.browser.CefBrowser
import org.cef.handler.CefLoadHandlerAdapter

/** A browser's client; no page loads, so load handlers are never called. */
class JBCefClient {
    fun addLoadHandler(handler: CefLoadHandlerAdapter, browser: CefBrowser) {}
}
