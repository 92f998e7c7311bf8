// Stand-in for the IntelliJ Platform's com.intellij.ui.jcef.JBCefBrowser (see README: stubs/intellij).
package com.intellij.ui.jcef

class JBCefBrowser : JBCefBrowserBase() {
    companion object {
        @JvmStatic
        fun createBuilder() = JBCefBrowserBuilder()
    }
}
