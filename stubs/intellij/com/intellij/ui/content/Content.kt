// Stand-in for the IntelliJ Platform's com.intellij.ui.content.Content (see README: stubs/intellij).
package com.intellij.ui.content

import com.intellij.openapi.Disposable
import javax.swing.JComponent

/** One tab of a tool window: a component and its name; the disposer runs when the tab is removed. */
class Content(val component: JComponent?, val displayName: String?) {
    internal var disposer: Disposable? = null

    fun setDisposer(disposer: Disposable) {
        this.disposer = disposer
    }
}
