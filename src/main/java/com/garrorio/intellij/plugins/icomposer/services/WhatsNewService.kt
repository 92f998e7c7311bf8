/*
 * Announces plugin updates and shows What's New content parsed from the bundled CHANGELOG.md, as
 * one application-wide service whose state persists between IDE runs. maybeShowForProject reads
 * the installed version and asks consumeUpdateDecision whether it is new. It then builds the
 * release content and posts a notification on the UI thread. The notification's "View Full
 * Changes" action calls openWhatsNew, which shows the dialog and then calls markVersionRead. The
 * persisted ServiceState and the per-session set of announced versions are shared state, read and
 * changed under the instance lock.
 */
package com.garrorio.intellij.plugins.icomposer.services

import com.garrorio.intellij.plugins.icomposer.dialogs.WhatsNewDialog
import com.garrorio.intellij.plugins.icomposer.whatsnew.WhatsNewContent
import com.garrorio.intellij.plugins.icomposer.whatsnew.WhatsNewRelease
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.Project
import java.nio.charset.StandardCharsets

@Service(Service.Level.APP)
@State(
    name = "IComposerWhatsNewState",
    storages = [Storage("icomposer-whats-new.xml")]
)
class WhatsNewService : PersistentStateComponent<WhatsNewService.ServiceState> {
    companion object {
        private const val PLUGIN_ID = "com.garrorio.foundations.plugins.icomposer"

        fun getInstance(): WhatsNewService = service()
    }

    private val log = Logger.getInstance(WhatsNewService::class.java)
    /**
     * Replaced wholesale by loadState, so code must always go through this field and never keep an
     * older reference.
     */
    private var state = ServiceState()
    // Versions already announced in this process, so the update notification shows at most once per session.
    private val sessionShownVersions = linkedSetOf<String>()

    /**
     * Blank strings mean "never recorded". knownVersion is the last installed version seen, and
     * lastReadVersion is the last version whose full dialog was opened.
     */
    data class ServiceState(
        var knownVersion: String = "",
        var lastReadVersion: String = ""
    )

    override fun getState(): ServiceState = state

    override fun loadState(state: ServiceState) {
        this.state = state
    }

    fun maybeShowForProject(project: Project) {
        if (project.isDisposed) {
            return
        }

        val currentVersion = getCurrentPluginVersion() ?: return
        // Null when this version was already announced this session, or when it is not newer than
        // the recorded one; either way no notification is shown.
        val updateDecision = consumeUpdateDecision(currentVersion) ?: return
        val releaseContent = buildReleaseContent(
            currentVersion = currentVersion,
            lastReadVersion = updateDecision.lastReadVersion,
            fallbackToCurrentOnly = false
        )
        // At this point consumeUpdateDecision has already stored the version as known and
        // announced, so an empty changelog selection means this update is never announced.
        if (releaseContent.releases.isEmpty() || releaseContent.summaryItems.isEmpty()) {
            return
        }

        // The notification is posted later on the UI thread, and the project may be disposed by
        // then, so disposal is checked again.
        ApplicationManager.getApplication().invokeLater {
            if (project.isDisposed) {
                return@invokeLater
            }
            showNotification(
                project = project,
                currentVersion = currentVersion,
                previousKnownVersion = updateDecision.previousKnownVersion,
                summaryItems = releaseContent.summaryItems
            )
        }
    }

    fun openWhatsNew(project: Project) {
        if (project.isDisposed) {
            return
        }

        val currentVersion = getCurrentPluginVersion() ?: return
        val lastReadVersion = synchronized(this) {
            // A blank lastReadVersion falls back to the current version.
            state.lastReadVersion.ifBlank { currentVersion }
        }
        val releaseContent = buildReleaseContent(
            currentVersion = currentVersion,
            lastReadVersion = lastReadVersion,
            fallbackToCurrentOnly = true
        )

        ApplicationManager.getApplication().invokeLater {
            if (project.isDisposed) {
                return@invokeLater
            }
            WhatsNewDialog(
                project = project,
                currentVersion = currentVersion,
                htmlContent = releaseContent.fullHtml
            ).show()
            // The version is recorded as read only after show() returns.
            markVersionRead(currentVersion)
        }
    }

    private fun showNotification(
        project: Project,
        currentVersion: String,
        previousKnownVersion: String,
        summaryItems: List<String>
    ) {
        val notification = NotificationGroupManager.getInstance()
            .getNotificationGroup("IComposer Notifications")
            .createNotification(
                "IComposer updated to $currentVersion",
                WhatsNewContent.renderSummaryHtml(
                    summaryItems = summaryItems,
                    previousVersion = previousKnownVersion
                ),
                NotificationType.INFORMATION
            )

        // Expiring first keeps the notification from staying clickable. openWhatsNew then marks
        // the version read.
        notification.addAction(object : AnAction("View Full Changes") {
            override fun actionPerformed(e: AnActionEvent) {
                notification.expire()
                openWhatsNew(project)
            }
        })

        // "Later" only dismisses the notification, so lastReadVersion stays as it was and a later
        // full view still starts from it.
        notification.addAction(object : AnAction("Later") {
            override fun actionPerformed(e: AnActionEvent) {
                notification.expire()
            }
        })

        notification.notify(project)
    }

    private fun buildReleaseContent(
        currentVersion: String,
        lastReadVersion: String,
        fallbackToCurrentOnly: Boolean
    ): ReleaseContent {
        // The changelog is read and parsed again on every call, with nothing cached.
        val releases = loadReleases()
        val selectedReleases = WhatsNewContent.selectReleases(
            releases = releases,
            currentVersion = currentVersion,
            lastReadVersion = lastReadVersion,
            fallbackToCurrentOnly = fallbackToCurrentOnly
        )

        return ReleaseContent(
            releases = selectedReleases,
            summaryItems = WhatsNewContent.buildSummaryItems(selectedReleases),
            fullHtml = WhatsNewContent.renderFullHtml(selectedReleases)
        )
    }

    private fun loadReleases(): List<WhatsNewRelease> {
        // A missing resource yields an empty list, so the notification path returns without
        // showing anything.
        val changelog = javaClass.classLoader.getResourceAsStream("CHANGELOG.md")
            ?: return emptyList()

        return try {
            changelog.bufferedReader(StandardCharsets.UTF_8).use { reader ->
                WhatsNewContent.parse(reader.readText())
            }
        } catch (error: Exception) {
            // Parse or read failures are logged and treated as "no releases" rather than
            // propagated.
            log.warn("Failed to load CHANGELOG.md for What's New", error)
            emptyList()
        }
    }

    @Synchronized
    private fun consumeUpdateDecision(currentVersion: String): UpdateDecision? {
        // On first install, knownVersion is blank. The current version is recorded, and the
        // decision carries an empty previous version with lastReadVersion equal to the current
        // version.
        if (currentVersion in sessionShownVersions) {
            return null
        }

        val knownVersion = state.knownVersion
        if (knownVersion.isBlank()) {
            state.knownVersion = currentVersion
            sessionShownVersions += currentVersion
            return UpdateDecision(
                previousKnownVersion = "",
                lastReadVersion = currentVersion
            )
        }

        // For example, with known "1.2.0", current "1.3.0" and a blank lastReadVersion, the
        // comparison is positive. The result is previous "1.2.0" and lastRead "1.2.0", and known
        // becomes "1.3.0".
        val comparison = WhatsNewContent.compareVersions(currentVersion, knownVersion)
        // Written before the comparison is checked, so an equal or lower version still replaces
        // the baseline. After a downgrade, a later upgrade is compared against the downgraded
        // version.
        state.knownVersion = currentVersion
        if (comparison <= 0) {
            return null
        }

        sessionShownVersions += currentVersion
        return UpdateDecision(
            previousKnownVersion = knownVersion,
            lastReadVersion = state.lastReadVersion.ifBlank { knownVersion }
        )
    }

    @Synchronized
    private fun markVersionRead(currentVersion: String) {
        state.lastReadVersion = currentVersion
        state.knownVersion = currentVersion
    }

    /**
     * Null when the plugin is not found or its version is blank; every caller then returns without
     * doing anything.
     */
    private fun getCurrentPluginVersion(): String? =
        PluginManagerCore.getPlugin(PluginId.getId(PLUGIN_ID))?.version?.takeIf { it.isNotBlank() }

    /**
     * releases gates whether a notification appears, summaryItems feed the notification text and
     * fullHtml feeds the dialog.
     */
    private data class ReleaseContent(
        val releases: List<WhatsNewRelease>,
        val summaryItems: List<String>,
        val fullHtml: String
    )

    /**
     * lastReadVersion here is where the changelog selection starts for the notification.
     */
    private data class UpdateDecision(
        val previousKnownVersion: String,
        val lastReadVersion: String
    )
}
