// Stand-in for the IntelliJ Platform's com.intellij.ui.SearchTextField (see README: stubs/intellij).
package com.intellij.ui

import javax.swing.JTextField
import javax.swing.event.DocumentListener

/** A text field for a search query. */
open class SearchTextField : JTextField() {
    fun addDocumentListener(listener: DocumentListener) = document.addDocumentListener(listener)
}
