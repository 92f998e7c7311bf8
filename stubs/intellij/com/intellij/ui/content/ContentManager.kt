// Stand-in for the IntelliJ Platform's com.intellij.ui.content.ContentManager (see README: stubs/intellij).
package com.intellij.ui.content

import javax.swing.JPanel
import javax.swing.JTabbedPane

/** The tabs of one tool window, shown in [component]. */
class ContentManager {
    private val list = mutableListOf<Content>()
    val component = JTabbedPane()
    val factory: ContentFactory get() = ContentFactory.getInstance()
    val contents: Array<Content> get() = list.toTypedArray()

    fun addContent(content: Content) {
        list.add(content)
        component.addTab(content.displayName, content.component ?: JPanel())
    }

    fun setSelectedContent(content: Content) {
        component.selectedIndex = list.indexOf(content)
    }

    /** Removes every tab; with [dispose] each tab's disposer runs. */
    fun removeAllContents(dispose: Boolean) {
        component.removeAll()
        if (dispose) list.forEach { it.disposer?.dispose() }
        list.clear()
    }
}
