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

    fun findContent(displayName: String): Content? = list.firstOrNull { it.displayName == displayName }

    /** Removes the tab of [content]; with [dispose] its disposer runs. */
    fun removeContent(content: Content, dispose: Boolean): Boolean {
        val index = list.indexOf(content)
        if (index < 0) return false
        component.removeTabAt(index)
        list.removeAt(index)
        if (dispose) content.disposer?.dispose()
        return true
    }
}
