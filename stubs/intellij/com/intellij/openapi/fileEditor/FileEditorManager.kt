// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileEditor FileEditorManager and FileEditor (see README: stubs/intellij).
package com.intellij.openapi.fileEditor

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Font
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.JTabbedPane
import javax.swing.JTextArea

/** An open editor: [component] shows the document of [file]. */
interface FileEditor {
    val component: JComponent
    val file: VirtualFile
}

/**
 * The project's editors: one tab per open file in [component], a plain text area editing the file's document
 * (right click shows the "EditorPopupMenu" actions). The selected tab is the selected file.
 */
class FileEditorManager(private val project: Project) {
    private class TextEditor(override val file: VirtualFile, override val component: JComponent) : FileEditor

    /** The host's editor area. */
    val component = JTabbedPane()
    private val editors = CopyOnWriteArrayList<FileEditor>()

    val openFiles: Array<VirtualFile> get() = editors.map { it.file }.toTypedArray()

    val selectedEditor: FileEditor? get() = editors.getOrNull(component.selectedIndex)

    val selectedFiles: Array<VirtualFile> get() = listOfNotNull(selectedEditor?.file).toTypedArray()

    /** Opens [file] in a tab (or selects its tab) and returns its editor; nothing for a file without a document. */
    fun openFile(file: VirtualFile, focusEditor: Boolean): Array<FileEditor> {
        val document = FileDocumentManager.getInstance().getDocument(file) ?: return emptyArray()
        var result: FileEditor? = null
        ApplicationManager.getApplication().invokeAndWait {
            val index = editors.indexOfFirst { it.file == file }.takeIf { it >= 0 } ?: run {
                val area = JTextArea(document.swingDocument).apply { font = Font(Font.MONOSPACED, Font.PLAIN, 13) }
                (ActionManager.getInstance().getAction("EditorPopupMenu") as? ActionGroup)?.let {
                    area.componentPopupMenu = ActionManager.getInstance().createActionPopupMenu(ActionPlaces.EDITOR_POPUP, it).component
                }
                editors += TextEditor(file, JScrollPane(area))
                component.addTab(file.name, editors.last().component)
                editors.size - 1
            }
            component.selectedIndex = index
            result = editors[index]
            if (focusEditor) component.selectedComponent?.requestFocusInWindow()
        }
        return arrayOf(result!!)
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): FileEditorManager = project.getService(FileEditorManager::class.java)
    }
}
