/*
 * Keeps a stored hash current on save: when this project service is created, it subscribes to
 * document-save events, and before a .groovy document under an api or function folder is written,
 * it passes the in-memory text to the project service's hash service and logs the update.
 */
package com.garrorio.intellij.plugins.icomposer.services

import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileDocumentManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore

@Service(Service.Level.PROJECT)
class HashSyncService(private val project: Project) {

    init {
        project.messageBus.connect().subscribe(FileDocumentManagerListener.TOPIC, object : FileDocumentManagerListener {
            override fun beforeDocumentSaving(document: Document) {
                try {
                    val virtualFile = FileDocumentManager.getInstance().getFile(document) ?: return
                    // Lowercasing makes both the .groovy suffix check and the folder checks
                    // case-insensitive.
                    val path = virtualFile.path.lowercase()
                    if (!path.endsWith(".groovy")) return
                    if (!isApiOrFunctionPath(path)) return

                    val file = VfsUtilCore.virtualToIoFile(virtualFile)
                    val projectService = project.getService(IComposerProjectService::class.java)
                    // The hash is taken from document.text, not from the file on disk, because
                    // this runs before the editor contents are written out.
                    projectService.hashService.updateFileHashFromContent(file, document.text)
                    projectService.log("Auto-updated local-current-hash on save: ${virtualFile.name}")
                } catch (exception: Exception) {
                    // Errors are ignored so the save itself is never interrupted.
                }
            }
        })
    }

    private fun isApiOrFunctionPath(pathLower: String): Boolean {
        // Both slash and backslash separators are accepted, so "/api/" and "\api\" both match.
        return pathLower.contains("/api/") ||
                pathLower.contains("\\api\\") ||
                pathLower.contains("/function/") ||
                pathLower.contains("\\function\\")
    }
}
