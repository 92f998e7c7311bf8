// Stand-in for the IntelliJ Platform's com.intellij.execution.ui.ConsoleView (see README: stubs/intellij).
package com.intellij.execution.ui

import javax.swing.JComponent
import javax.swing.JTextArea

/** A read-only text area that printed text is appended to. */
class ConsoleView {
    private val area = JTextArea().apply { isEditable = false }
    val component: JComponent get() = area

    fun print(text: String, contentType: ConsoleViewContentType) = area.append(text)
}
