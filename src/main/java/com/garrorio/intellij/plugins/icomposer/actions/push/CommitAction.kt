/*
 * Runs a commit flow for projects whose code source is bizAsset. update() shows the action only
 * for that source and enables it only when a Git address and a branch are both set.
 * actionPerformed saves open documents on the UI thread, then starts a cancellable background
 * task. That task asks the HashService for a commit snapshot and turns its modified and new paths
 * into ChangedFile records, dropping any path no longer on disk. The result goes back to the UI
 * thread, where an empty list yields a notification and otherwise ChangedFilesDialog receives the
 * files plus the snapshot entries.
 */
package com.garrorio.intellij.plugins.icomposer.actions.push

import com.garrorio.intellij.plugins.icomposer.dialogs.ChangedFilesDialog
import com.garrorio.intellij.plugins.icomposer.models.ChangeDetectionResult
import com.garrorio.intellij.plugins.icomposer.models.ChangeType
import com.garrorio.intellij.plugins.icomposer.models.ChangedFile
import com.garrorio.intellij.plugins.icomposer.services.HashService
import com.garrorio.intellij.plugins.icomposer.services.IComposerProjectService
import com.garrorio.intellij.plugins.icomposer.settings.CodeSource
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project

import java.io.File
import java.nio.file.Paths

/**
 * Commit action for committing local changes to cloud with progress support
 */
class CommitAction : AnAction("Commit", "Commit local changes to cloud", null), DumbAware {

    private val LOG = Logger.getInstance(CommitAction::class.java)

    /**
     * BGT makes the platform call update() off the UI thread, where getService and the settings
     * read below run.
     */
    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.BGT
    }

    /**
     * Visibility depends only on the code source and enablement only on the two settings. For
     * example, a branch name of three spaces leaves the action visible but disabled, with the
     * configure hint as its description.
     */
    override fun update(e: AnActionEvent) {
        val project = e.project
        val presentation = e.presentation
        
        // Start hidden and disabled; only shown once the project settings have been checked
        presentation.isVisible = false
        presentation.isEnabled = false
        // This default stays in place when there is no project or the code source is not bizAsset,
        // since both paths return before the description is set again.
        presentation.description = "Commit"

        // With no project the action keeps the hidden, disabled state set above.
        if (project == null) {
            return
        }

        try {
            val projectService = project.getService(IComposerProjectService::class.java)
            val settingsState = projectService.getSettingsState()
            
            // Only show the action for the bizAsset code source; enable it when both gitAddress and branchName are configured
            val isBizAssetMode = settingsState.codeSource == CodeSource.BIZASSET
            
            if (!isBizAssetMode) {
                // Hide the action for any other code source
                presentation.isVisible = false
                return
            }
            
            presentation.isVisible = true
            
            // Both Git address and branch must hold non-whitespace text to enable the action.
            val gitAddress = settingsState.gitAddress
            val branchName = settingsState.branchName
            val hasValidConfig = gitAddress.isNotBlank() && branchName.isNotBlank()
            
            presentation.isEnabled = hasValidConfig
            presentation.description = if (hasValidConfig) {
                "Commit local changes to cloud"
            } else {
                "Please configure Git repository and branch in IComposer Settings"
            }
            
        } catch (ex: Exception) {
            LOG.warn("Failed to check project status", ex)
            // If we can't check the project, show the action but disable it
            presentation.isVisible = true
            presentation.isEnabled = false
            presentation.description = "Failed to check project status"
        }
    }

    /**
     * Saving comes first because detection compares file contents on disk, so unsaved editor edits
     * would otherwise be missed. Detection then continues asynchronously, and this method returns
     * before any result exists.
     */
    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return

        try {
            val projectService = project.getService(IComposerProjectService::class.java)
            
            // Save all open editors before detection to ensure we get the latest content
            ApplicationManager.getApplication().invokeAndWait {
                FileDocumentManager.getInstance().saveAllDocuments()
            }
            
            // Start detection in background thread
            detectCommittableFilesInBackground(project)
            
        } catch (ex: Exception) {
            // Only failures from saving or from scheduling the task reach this catch. Errors
            // thrown inside the background task are handled by that task's own catch.
            LOG.error("Failed to start change detection", ex)
            val projectService = project.getService(IComposerProjectService::class.java)
            projectService.showErrorNotification(
                "Failed to detect changes: ${ex.message}",
                ex
            )
        }
    }

    /**
     * Start committable file detection in background thread.
     * Only modified files and new files from the commit snapshot are collected.
     */
    private fun detectCommittableFilesInBackground(project: Project) {
        // The true argument makes the task cancellable. Progress moves from 0.0 to 0.5 once the
        // snapshot is read and to 1.0 once the file lists are built.
        ProgressManager.getInstance().run(object : Task.Backgroundable(project, "Detecting Committable Files", true) {
            override fun run(indicator: ProgressIndicator) {
                try {
                    indicator.isIndeterminate = false
                    indicator.fraction = 0.0
                    indicator.text = "Refreshing commit snapshot..."

                    val projectService = project.getService(IComposerProjectService::class.java)
                    val hashService = projectService.hashService

                    // The detailed call returns both the filtered path lists and a snapshot view.
                    // The view's entries map relative paths to HashEntry values, which supply the
                    // hashes below and are handed on to the dialog.
                    val detectionResult = hashService.detectCommitHashEntriesDetailed()
                    val filteredResult = detectionResult.filteredHashResult
                    val commitSnapshotView = detectionResult.snapshotView

                    indicator.fraction = 0.5
                    indicator.text = "Processing committable files..."

                    val committableFiles = mutableListOf<ChangedFile>()
                    // Without a base path the task ends here, and no dialog, notification or empty
                    // result is sent to the UI thread.
                    val projectBasePath = project.basePath ?: return
                    val basePath = Paths.get(projectBasePath)

                    // Each relative path is resolved against the project base. Paths whose file no
                    // longer exists are skipped, so the list can be shorter than modifiedFiles.
                    for (relativePath in filteredResult.modifiedFiles) {
                        val absolutePath = basePath.resolve(relativePath).toString()
                        val file = File(absolutePath)
                        if (!file.exists()) {
                            continue
                        }

                        // A path with no snapshot entry is still added, with both currentHash and
                        // snapshotHash left null.
                        val snapshotEntry = commitSnapshotView.entries[relativePath]
                        committableFiles.add(
                            ChangedFile(
                                relativePath = relativePath,
                                absolutePath = absolutePath,
                                changeType = ChangeType.MODIFIED,
                                currentHash = snapshotEntry?.localCurrentHash,
                                snapshotHash = snapshotEntry?.localBaseHash
                            )
                        )
                    }

                    // New files get the same existence check and hash lookup as modified ones but
                    // are tagged ADDED.
                    for (relativePath in filteredResult.newFiles) {
                        val absolutePath = basePath.resolve(relativePath).toString()
                        val file = File(absolutePath)
                        if (!file.exists()) {
                            continue
                        }

                        val snapshotEntry = commitSnapshotView.entries[relativePath]
                        committableFiles.add(
                            ChangedFile(
                                relativePath = relativePath,
                                absolutePath = absolutePath,
                                changeType = ChangeType.ADDED,
                                currentHash = snapshotEntry?.localCurrentHash,
                                snapshotHash = snapshotEntry?.localBaseHash
                            )
                        )
                    }

                    // totalFiles counts only files that passed the existence check, while
                    // addedFiles and modifiedFiles use the raw list sizes. For example, 3 modified
                    // and 2 new paths with one new file missing gives totalFiles 4, addedFiles 2
                    // and modifiedFiles 3. Deletions are never committable here, so deletedFiles
                    // is always 0.
                    val filteredChangeResult = ChangeDetectionResult(
                        changedFiles = committableFiles,
                        totalFiles = committableFiles.size,
                        addedFiles = filteredResult.newFiles.size,
                        modifiedFiles = filteredResult.modifiedFiles.size,
                        deletedFiles = 0
                    )

                    indicator.fraction = 1.0
                    indicator.text = "Detection completed"

                    // Logs the committable count beside the snapshot view's workspace and entry
                    // counts, which helps explain why files were filtered out.
                    LOG.info(
                        "Detected ${filteredChangeResult.totalFiles} committable files " +
                            "(modified: ${filteredResult.modifiedFiles.size}, new: ${filteredResult.newFiles.size}); " +
                            "workspace files: ${commitSnapshotView.workspaceFileCounts}; " +
                            "snapshot entries: ${commitSnapshotView.snapshotEntryCounts}"
                    )

                    // The dialog and notifications must be created on the UI thread, so the result
                    // is posted there instead of being handled on this background thread.
                    ApplicationManager.getApplication().invokeLater {
                        handleFilteredDetectionResult(project, filteredChangeResult, commitSnapshotView.entries)
                    }

                } catch (e: Exception) {
                    // A failure at any step inside the task, including the snapshot call, is
                    // logged and reported here.
                    LOG.error("Background committable file detection failed", e)
                    val projectService = project.getService(IComposerProjectService::class.java)
                    projectService.showErrorNotification(
                        "Failed to detect committable files: ${e.message}",
                        e
                    )
                    // An empty result is still posted, so the flow ends through the same handler.
                    // Because the list is empty, that handler also shows the no-committable-files
                    // notice.
                    ApplicationManager.getApplication().invokeLater {
                        handleFilteredDetectionResult(
                            project,
                            ChangeDetectionResult(
                                changedFiles = emptyList(),
                                totalFiles = 0,
                                addedFiles = 0,
                                modifiedFiles = 0,
                                deletedFiles = 0
                            ),
                            emptyMap()
                        )
                    }
                }
            }
        })
    }

    /**
     * Handle filtered detection results
     */
    internal fun handleFilteredDetectionResult(
        project: Project,
        result: ChangeDetectionResult,
        commitSnapshotEntries: Map<String, HashService.HashEntry>
    ) {
        // Called on the UI thread from the background task. An empty changedFiles list produces
        // only a notification and never opens the dialog.
        try {
            // Check if there are any committable files
            if (result.changedFiles.isEmpty()) {
                showNoCommittableFilesNotification(project)
                return
            }
            
            // Show file selection dialog
            showChangedFilesDialog(project, result, commitSnapshotEntries)
            
        } catch (e: Exception) {
            LOG.error("Failed to handle filtered detection result", e)
            val projectService = project.getService(IComposerProjectService::class.java)
            projectService.showErrorNotification(
                "Failed to process filtered results: ${e.message}",
                e
            )
        }
    }

    /**
     * Show notification when no committable files are found
     */
    private fun showNoCommittableFilesNotification(project: Project) {
        // The message states the rule applied during detection: a file is committable when its
        // local current hash differs from its local base hash, or when it is new.
        val projectService = project.getService(IComposerProjectService::class.java)
        projectService.showNotification(
            "No committable files detected. Only modified files (localCurrent != localBase) and new files can be committed."
        )
    }

    /**
     * Show the changed files selection dialog
     */
    private fun showChangedFilesDialog(
        project: Project,
        result: ChangeDetectionResult,
        commitSnapshotEntries: Map<String, HashService.HashEntry>
    ) {
        try {
            LOG.info("Showing changed files dialog with ${result.totalFiles} changed files")
            
            // The dialog receives the same HashEntry map built during detection, keyed by relative
            // path, alongside the filtered result.
            val dialog = ChangedFilesDialog(project, result, commitSnapshotEntries)
            dialog.show()
            
        } catch (e: Exception) {
            LOG.error("Failed to show changed files dialog", e)
            val projectService = project.getService(IComposerProjectService::class.java)
            projectService.showErrorNotification(
                "Failed to show file selection dialog: ${e.message}",
                e
            )
        }
    }
}
