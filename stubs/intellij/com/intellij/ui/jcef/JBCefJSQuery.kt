// Stand-in for the IntelliJ Platform's com.intellij.ui.jcef.JBCefJSQuery (see README: stubs/intellij).
package com.intellij.ui.jcef

/** A JavaScript-to-Kotlin channel; no script runs in the stand-in, so handlers are never called. */
class JBCefJSQuery private constructor() {
    fun addHandler(handler: (String) -> Any?) {}

    /** The JavaScript that would send [queryResult] to the handlers. */
    fun inject(queryResult: String?) = "void($queryResult);"

    fun dispose() {}

    companion object {
        @JvmStatic
        fun create(browser: JBCefBrowserBase) = JBCefJSQuery()
    }
}
