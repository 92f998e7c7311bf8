// Stand-in for JCEF's org.cef.browser.CefFrame (see README: stubs/intellij).
package org.cef.browser

/** A frame of a page; no page is drawn, so scripts are not run. */
class CefFrame {
    fun executeJavaScript(code: String, url: String, line: Int) {}
}
