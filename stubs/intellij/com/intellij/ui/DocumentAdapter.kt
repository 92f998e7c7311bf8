// Stand-in for the IntelliJ Platform's com.intellij.ui.DocumentAdapter (see README: stubs/intellij).
package com.intellij.ui

import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/** A DocumentListener that reports every kind of change to [textChanged]. */
abstract class DocumentAdapter : DocumentListener {
    protected abstract fun textChanged(e: DocumentEvent)

    override fun insertUpdate(e: DocumentEvent) = textChanged(e)
    override fun removeUpdate(e: DocumentEvent) = textChanged(e)
    override fun changedUpdate(e: DocumentEvent) = textChanged(e)
}
