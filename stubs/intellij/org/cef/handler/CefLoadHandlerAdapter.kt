// Stand-in for JCEF's org.cef.handler.CefLoadHandlerAdapter (see README: stubs/intellij).
package org.cef.handler

import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame

/** Load events of a browser; the stand-in loads no page, so none arrive. */
abstract class CefLoadHandlerAdapter {
    open fun onLoadEnd(browser: CefBrowser, frame: CefFrame, httpStatusCode: Int) {}
}
