// Stand-in for the IntelliJ Platform's com.intellij.ui.jcef.JBCefApp (see README: stubs/intellij).
package com.intellij.ui.jcef

object JBCefApp {
    @JvmStatic
    fun isSupported() = true
}
