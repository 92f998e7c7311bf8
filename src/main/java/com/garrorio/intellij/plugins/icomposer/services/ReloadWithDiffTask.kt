package com.garrorio.intellij.plugins.icomposer.services

import kotlinx.coroutines.CancellationException

/**
 * Task that runs the reload callback and reports any failure.
 */
internal class ReloadWithDiffTask(
    private val onReload: suspend () -> Unit,
    private val reloadService: ReloadService
) {
    suspend operator fun invoke() {
        try {
            onReload()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // An Exception from onReload other than cancellation is reported here and not
            // rethrown, so it never reaches the caller. handleApiError runs before the
            // notification.
            reloadService.projectService.handleApiError(e)
            reloadService.projectService.showErrorNotification(
                "Failed to reload file: ${e.message}",
                e
            )
        }
    }
}
