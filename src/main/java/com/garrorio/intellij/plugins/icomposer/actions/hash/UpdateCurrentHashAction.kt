/*
 * Recomputes the stored local-current-hash for the file selected in the editor, through the
 * project service's hash service. Only .groovy files whose lowercased path lies under an api or
 * function directory are accepted. No selection or any other file ends in a notification. Unsaved
 * editor text is hashed when a document exists; otherwise the file on disk is used.
 */
package com.garrorio.intellij.plugins.icomposer.actions.hash

import com.garrorio.intellij.plugins.icomposer.services.IComposerProjectService
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.VfsUtilCore

class UpdateCurrentHashAction : AnAction("Update Local Current Hash", "Update local-current-hash for the active API/Function file", null) {
    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val projectService = project.getService(IComposerProjectService::class.java)
        // Only the first selected file is considered, so other selected editors are ignored.
        val file = FileEditorManager.getInstance(project).selectedFiles.firstOrNull()
        if (file == null) {
            projectService.showNotification("No active file selected")
            return
        }
        // Lowercasing makes both the extension and the directory checks case-insensitive, so
        // Foo.GROOVY under /Api/ still matches.
        val pathLower = file.path.lowercase()
        if (pathLower.endsWith(".groovy") && isApiOrFunctionPath(pathLower)) {
            val ioFile = VfsUtilCore.virtualToIoFile(file)
            try {
                val document = FileDocumentManager.getInstance().getDocument(file)
                if (document != null) {
                    // Use the in-memory editor content
                    projectService.hashService.updateFileHashFromContent(ioFile, document.text)
                } else {
                    // Fallback to on-disk content
                    projectService.hashService.updateFileHash(ioFile)
                }
                projectService.showNotification("Updated local-current-hash: ${file.name}")
            } catch (ex: Exception) {
                // Any exception from hashing is shown as an error notification instead of escaping
                // the action.
                projectService.showErrorNotification("Failed to update local-current-hash: ${ex.message}", ex)
            }
        } else {
            projectService.showNotification("Not an API/Function .groovy file")
        }
    }

    private fun isApiOrFunctionPath(pathLower: String): Boolean {
        // Both separator styles are checked, so a path written with either slashes or backslashes
        // matches.
        return pathLower.contains("/api/") || pathLower.contains("\\api\\") ||
                pathLower.contains("/function/") || pathLower.contains("\\function\\")
    }
}
