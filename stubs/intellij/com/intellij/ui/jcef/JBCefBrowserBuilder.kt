// Stand-in for the IntelliJ Platform's com.intellij.ui.jcef.JBCefBrowserBuilder (see README: stubs/intellij).
package com.intellij.ui.jcef

class JBCefBrowserBuilder {
    private var url: String? = null

    fun setUrl(url: String?) = apply { this.url = url }
    fun build() = JBCefBrowser().apply { url?.let { loadURL(it) } }
}
