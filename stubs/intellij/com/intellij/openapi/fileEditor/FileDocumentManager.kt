// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileEditor FileDocumentManager and FileDocumentManagerListener (see README: stubs/intellij).
package com.intellij.openapi.fileEditor

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import java.nio.charset.CharacterCodingException
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap

interface FileDocumentManagerListener {
    /** Called just before [document] is written to its file. */
    fun beforeDocumentSaving(document: Document) {}

    companion object {
        /** An application topic, so project buses receive it too. */
        @JvmField
        val TOPIC = Topic(FileDocumentManagerListener::class.java)
    }
}

/** The documents of files (UTF-8 text, kept once loaded) and their saving; a file with "\r\n" line ends keeps them. */
class FileDocumentManager {
    private val documents = ConcurrentHashMap<VirtualFile, Document>()
    private val crlf = ConcurrentHashMap.newKeySet<Document>()

    /** The document of [file], loaded on first request; null for a folder, a missing file or one that is not UTF-8 text. */
    @Synchronized
    fun getDocument(file: VirtualFile): Document? {
        if (file.isDirectory || !file.isValid) return null
        documents[file]?.let { return it }
        val text = try {
            Files.readString(file.toNioPath())
        } catch (e: CharacterCodingException) {
            return null
        }
        return Document(text.replace("\r\n", "\n")).also { documents[file] = it; if (text.contains("\r\n")) crlf += it }
    }

    fun getFile(document: Document): VirtualFile? = documents.entries.firstOrNull { it.value === document }?.key

    fun isDocumentUnsaved(document: Document): Boolean = document.modified

    val unsavedDocuments: Array<Document> get() = documents.values.filter { it.modified }.toTypedArray()

    /** Writes [document] if it has unsaved changes, after the beforeDocumentSaving listeners; only on the EDT. */
    fun saveDocument(document: Document) {
        check(ApplicationManager.getApplication().isDispatchThread) { "Documents are saved on the event dispatch thread" }
        if (!document.modified) return
        val file = getFile(document) ?: return
        ApplicationManager.getApplication().messageBus.syncPublisher(FileDocumentManagerListener.TOPIC).beforeDocumentSaving(document)
        val text = document.text
        Files.writeString(file.toNioPath(), if (document in crlf) text.replace("\n", "\r\n") else text)
        document.modified = false
    }

    fun saveAllDocuments() = unsavedDocuments.forEach { saveDocument(it) }

    /** Replaces the text of [document] with its file's, dropping unsaved changes. */
    fun reloadFromDisk(document: Document) {
        val file = getFile(document) ?: return
        if (!file.isValid) return
        val text = Files.readString(file.toNioPath())
        if (text.contains("\r\n")) crlf += document else crlf -= document
        document.setText(text.replace("\r\n", "\n"))
        document.modified = false
    }

    fun reloadFiles(vararg files: VirtualFile) = files.forEach { file -> documents[file]?.let { reloadFromDisk(it) } }

    /** Reloads the documents without unsaved changes whose file changed on disk. */
    internal fun reloadUnmodified() {
        for ((file, document) in documents) {
            if (!document.modified && file.isValid && Files.readString(file.toNioPath()).replace("\r\n", "\n") != document.text) {
                reloadFromDisk(document)
            }
        }
    }

    companion object {
        @JvmStatic
        fun getInstance(): FileDocumentManager = ApplicationManager.getApplication().getService(FileDocumentManager::class.java)
    }
}
