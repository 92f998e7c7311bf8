// Stand-in for JCEF's org.cef.browser.CefBrowser (see README: stubs/intellij).
package org.cef.browser

/** The browser behind a JBCefBrowser; it keeps the address it was given and runs no page. */
class CefBrowser {
    var url: String? = null
        internal set
    val mainFrame = CefFrame()

    fun getFrameByName(name: String): CefFrame? = null
    fun executeJavaScript(code: String, url: String, line: Int) {}
    fun find(searchText: String, forward: Boolean, matchCase: Boolean, findNext: Boolean) {}
    fun stopFinding(clearSelection: Boolean) {}
}
