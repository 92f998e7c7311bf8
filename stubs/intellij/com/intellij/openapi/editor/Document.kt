// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.Document (see README: stubs/intellij).
package com.intellij.openapi.editor

import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.PlainDocument

/**
 * The text of a file, edited in memory until FileDocumentManager saves it. The host's editor edits
 * [swingDocument] directly; line ends are "\n".
 */
class Document internal constructor(text: String) {
    /** The Swing model the host's text area shows. */
    val swingDocument = PlainDocument()

    /** Whether the text changed since it was loaded or saved. */
    @Volatile
    internal var modified = false

    init {
        setText(text)
        modified = false
        swingDocument.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) { modified = true }
            override fun removeUpdate(e: DocumentEvent) { modified = true }
            override fun changedUpdate(e: DocumentEvent) {}
        })
    }

    val text: String get() = swingDocument.getText(0, swingDocument.length)

    fun setText(text: CharSequence) {
        swingDocument.remove(0, swingDocument.length)
        swingDocument.insertString(0, text.toString(), null)
    }
}
