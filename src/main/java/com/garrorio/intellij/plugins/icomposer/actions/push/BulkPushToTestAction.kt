/*
 * Builds the list of Groovy API and function files that differ from their push baselines and opens
 * a dialog for pushing them. performAction first gathers unsaved editor text and passes it to the
 * hash service, which refreshes local hashes for the DEV source. It then keeps only non-excluded
 * .groovy files under api or function folders. For each file it works out a dev diff status and a
 * portal diff status against separate baselines. Items are sorted and shown in BulkPushDialog, or
 * a notification is posted when nothing changed; all UI work is queued with invokeLater.
 */
package com.garrorio.intellij.plugins.icomposer.actions.push

import com.garrorio.intellij.plugins.icomposer.actions.BaseAction
import com.garrorio.intellij.plugins.icomposer.dialogs.BulkPushDialog
import com.garrorio.intellij.plugins.icomposer.models.BulkPushDiffStatus
import com.garrorio.intellij.plugins.icomposer.models.BulkPushFileItem
import com.garrorio.intellij.plugins.icomposer.models.BulkPushLoadResult
import com.garrorio.intellij.plugins.icomposer.services.HashService
import com.garrorio.intellij.plugins.icomposer.services.IComposerProjectService
import com.garrorio.intellij.plugins.icomposer.settings.CodeSource
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import java.nio.file.Paths
import java.util.Locale

/**
 * Bulk Push To Dev Action - Pushes multiple files at once
 */
class BulkPushToTestAction : BaseAction("Bulk Push to Dev", "Bulk push multiple files to dev environment") {

    private val LOG = Logger.getInstance(BulkPushToTestAction::class.java)

    override fun getTaskTitle(): String = "Bulk Push to Dev"

    override fun performAction(
        project: Project,
        projectService: IComposerProjectService,
        indicator: ProgressIndicator
    ) {
        try {
            indicator.isIndeterminate = true
            LOG.info("Preparing bulk push list via refreshed local workspace state...")

            val hashService = projectService.hashService
            // Passing unsaved editor text lets the refreshed hashes reflect edits that are not yet
            // written to disk.
            val unsavedDocumentContents = collectUnsavedDocumentContents(project)
            val fullSnapshot: Map<String, HashService.HashEntry> =
                hashService.refreshWorkspaceLocalCurrentHashes(CodeSource.DEV, unsavedDocumentContents)
            // The hash refresh has already run by this point; without a base path the action ends
            // with no notification.
            val basePath = project.basePath ?: return
            val root = Paths.get(basePath)

            val allFiles = mutableListOf<BulkPushFileItem>()

            for ((relPath, entry) in fullSnapshot) {
                // Compared with true because the flag is nullable, so a null flag leaves the file
                // included.
                if (entry.excludeFromCommit == true) continue

                val pathLower = relPath.lowercase(Locale.ROOT)
                if (!pathLower.endsWith(".groovy") || !isApiOrFunctionPath(pathLower)) continue

                val abs = root.resolve(relPath).toString()
                val ioFile = java.io.File(abs)
                // Only a function folder gives "Function"; every other file that passed the
                // filter, such as one under api, is typed "API".
                val type = if (pathLower.contains("/function/") || pathLower.contains("\\function\\")) "Function" else "API"
                val group = extractGroup(relPath)
                val current = entry.localCurrentHash
                // The dev baseline prefers the hash recorded at the last bulk push, then the local
                // base, then the server base; the portal baseline has the same fallbacks but
                // starts from portalPushBaseHash.
                val devBaseline = entry.bulkPushBaseHash
                    ?: entry.localBaseHash
                    ?: entry.serverBaseHash
                val portalBaseline = entry.portalPushBaseHash
                    ?: entry.localBaseHash
                    ?: entry.serverBaseHash
                val (devDiffStatus, devReason) = calculateDiffStatus(
                    fileExists = ioFile.exists(),
                    currentHash = current,
                    baselineHash = devBaseline
                )
                // The portal reason is discarded, so only the dev reason is stored on the item.
                val (portalDiffStatus, _) = calculateDiffStatus(
                    fileExists = ioFile.exists(),
                    currentHash = current,
                    baselineHash = portalBaseline
                )

                allFiles.add(
                    BulkPushFileItem(
                        relPath,
                        abs,
                        type,
                        group,
                        devDiffStatus,
                        devDiffStatus,
                        portalDiffStatus,
                        devReason
                    )
                )
            }

            // Within a group, thenByDescending on a Boolean puts function paths (true) before API
            // paths. Only forward-slash paths are matched here.
            val sortedAll = allFiles.sortedWith(
                compareBy<BulkPushFileItem> { it.group }
                    .thenByDescending { it.relativePath.contains("/function/") }
                    .thenBy { it.relativePath }
            )

            val result = BulkPushLoadResult(sortedAll)

            // Files that are UNSUPPORTED or UNCHANGED on both sides do not open the dialog. Only a
            // CHANGED status on the dev or portal side does.
            if (sortedAll.none { it.devDiffStatus == BulkPushDiffStatus.CHANGED || it.portalDiffStatus == BulkPushDiffStatus.CHANGED }) {
                ApplicationManager.getApplication().invokeLater {
                    projectService.showNotification("No files to push (no changes detected)")
                }
                return
            }

            ApplicationManager.getApplication().invokeLater {
                // Exceptions thrown while building or showing the dialog happen after the outer
                // try has returned, so they are caught here.
                try {
                    val dialog = BulkPushDialog(project, result, projectService)
                    dialog.show()
                } catch (ex: Exception) {
                    LOG.error("Failed to show BulkPushDialog", ex)
                    projectService.showErrorNotification("Bulk push failed: ${ex.message}", ex)
                }
            }
        } catch (ex: Exception) {
            LOG.error("Bulk push process failed", ex)
            ApplicationManager.getApplication().invokeLater {
                projectService.showErrorNotification("Bulk push failed: ${ex.message}", ex)
            }
        }
    }

    /**
     * Returns a map from project-relative, forward-slash paths to document text. It holds only
     * open files that are unsaved Groovy API or function files. The reads happen inside a read
     * action because they access document state.
     */
    private fun collectUnsavedDocumentContents(project: Project): Map<String, String> {
        val basePath = project.basePath ?: return emptyMap()
        val projectRoot = Paths.get(basePath)
        val documentManager = FileDocumentManager.getInstance()

        return ApplicationManager.getApplication().runReadAction<Map<String, String>> {
            val result = linkedMapOf<String, String>()

            FileEditorManager.getInstance(project).openFiles.forEach { vFile ->
                val pathLower = vFile.path.lowercase(Locale.ROOT)
                if (!pathLower.endsWith(".groovy") || !isApiOrFunctionPath(pathLower)) return@forEach

                val document = documentManager.getDocument(vFile) ?: return@forEach
                if (!documentManager.isDocumentUnsaved(document)) return@forEach

                val ioPath = java.io.File(vFile.path).toPath()
                // Files outside the project root are skipped, since relativize would otherwise
                // produce paths with "..".
                if (!ioPath.startsWith(projectRoot)) return@forEach

                // Separators are normalised to '/' so the keys match the relative paths used by
                // the hash snapshot.
                val relativePath = projectRoot.relativize(ioPath).toString().replace(java.io.File.separatorChar, '/')
                result[relativePath] = document.text
            }

            result
        }
    }

    /**
     * Both separator styles are checked because callers pass raw paths that may use either form.
     */
    private fun isApiOrFunctionPath(pathLower: String): Boolean {
        return pathLower.contains("/api/") ||
            pathLower.contains("\\api\\") ||
            pathLower.contains("/function/") ||
            pathLower.contains("\\function\\")
    }

    /**
     * Example: "src/dev/acme/orders/api/X.groovy" gives srcIdx 0, then "dev" moves offset to 2,
     * segment 4 is "api", so the group is "orders". The src checks are case-sensitive, while the
     * fallback matches api or function ignoring case.
     */
    private fun extractGroup(relativePath: String): String {
        val norm = relativePath.replace('\\', '/')
        val segments = norm.split('/').filter { it.isNotBlank() }
        
        // Find 'src' index
        val srcIdx = segments.indexOf("src")
        if (srcIdx >= 0) {
            var offset = srcIdx + 1
            // Skip an optional 'dev' or 'bizasset' segment directly after 'src'
            if (segments.getOrNull(offset) == "dev" || segments.getOrNull(offset) == "bizasset") {
                offset++
            }
            // Expected layout from here: [segment] / [group] / [api|function] / ...
            val folderType = segments.getOrNull(offset + 2)
            if (folderType == "api" || folderType == "function") {
                return segments.getOrNull(offset + 1) ?: "Ungrouped"
            }
        }

        // Fallback: use the segment before the first 'api' or 'function'
        val typeIdx = segments.indexOfFirst { it.equals("api", true) || it.equals("function", true) }
        // A path that starts with api or function (typeIdx 0) has no preceding segment and falls
        // through to "Ungrouped". For example, "lib/orders/function/f.groovy" gives "orders".
        if (typeIdx > 0) {
            val candidate = segments.getOrNull(typeIdx - 1)
            if (!candidate.isNullOrBlank() && !candidate.equals("src", true)) {
                return candidate
            }
        }
        
        return "Ungrouped"
    }

    companion object {
        /**
         * The checks run in order: a missing file, then a blank current hash, each give
         * UNSUPPORTED with a reason. A blank baseline counts as CHANGED. Otherwise equal hashes
         * give UNCHANGED; for example, current "a1" against baseline "a1" is UNCHANGED and "a2"
         * against "a1" is CHANGED.
         */
        fun calculateDiffStatus(
            fileExists: Boolean,
            currentHash: String?,
            baselineHash: String?
        ): Pair<BulkPushDiffStatus, String?> {
            if (!fileExists) {
                return BulkPushDiffStatus.UNSUPPORTED to "File missing locally"
            }
            if (currentHash.isNullOrBlank()) {
                return BulkPushDiffStatus.UNSUPPORTED to "No local hash"
            }
            if (baselineHash.isNullOrBlank()) {
                return BulkPushDiffStatus.CHANGED to null
            }
            return if (currentHash != baselineHash) BulkPushDiffStatus.CHANGED to null
            else BulkPushDiffStatus.UNCHANGED to null
        }
    }
}
