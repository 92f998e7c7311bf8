// Stand-in for the IntelliJ Platform's com.intellij.ui.jcef.JBCefJSQuery (see README: stubs/intellij).
package com.intellij.ui.jcef

/** A JavaScript-to-Kotlin channel; no script runs in the stand-in, so handlers are never called. */
class JBCefJSQuery private constructor() {
    class Response(val response: String?)

    private val handlers = mutableListOf<(String) -> Response?>()

    fun addHandler(handler: (String) -> Response?) {
        handlers.add(handler)
    }

    /** The JavaScript that would send [queryResult] to the handlers. */
    fun inject(queryResult: String?) = "void($queryResult);"

    fun dispose() = handlers.clear()

    companion object {
        @JvmStatic
        fun create(browser: JBCefBrowserBase) = JBCefJSQuery()
    }
}
