package com.garrorio.intellij.plugins.icomposer.help

import com.garrorio.intellij.plugins.icomposer.IdeFixture
import com.garrorio.intellij.plugins.icomposer.IdeFixture.Companion.all
import com.garrorio.intellij.plugins.icomposer.IdeFixture.Companion.onEdt
import com.garrorio.intellij.plugins.icomposer.services.WhatsNewService
import com.intellij.openapi.application.ApplicationManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Container
import javax.swing.JEditorPane

class WhatsNewTest {
    /**
     * `single()` fails unless the dialog holds exactly one editor pane.
     */
    private fun notes(dialog: Container) = onEdt { all(dialog).filterIsInstance<JEditorPane>().single().text }

    /**
     * A new IDE session with [state] stored: the tests share one JVM, so one application, whose What's New service
     * remembers the versions it announced in this process; those are forgotten here.
     */
    private fun newSession(state: WhatsNewService.ServiceState) =
        ApplicationManager.getApplication().getService(WhatsNewService::class.java).apply {
            (javaClass.getDeclaredField("sessionShownVersions").apply { isAccessible = true }.get(this) as MutableSet<*>).clear()
            loadState(state)
        }

    @Test
    fun `What's New shows the release notes of the plugin's version`() = IdeFixture(configure = false).use { ide ->
        ide.perform("IComposer.OpenWhatsNew").get()
        val dialog = ide.dialog("What's New in IComposer 1.0.0")
        val notes = notes(dialog)
        assertTrue(notes.contains("BizAsset (multi-branch) Load and Commit"), notes)
        // Only the plugin's own release is shown, not older ones.
        assertFalse(notes.contains("0.9.0"), notes)
        ide.click(dialog, "OK")
    }

    @Test
    fun `at startup nothing is shown first, and an update is announced with its newer releases`() {
        val whatsNew = newSession(WhatsNewService.ServiceState())
        IdeFixture(configure = false).use { ide ->
            onEdt {}
            // With nothing stored, the first session records 1.0.0 as known and announces nothing.
            assertEquals("1.0.0", whatsNew.getState().knownVersion)
            assertTrue(ide.window.notifications.none { it.title.startsWith("IComposer updated") })
        }

        // The stored 0.9.0 is older than the plugin's 1.0.0, so this session counts as an update.
        newSession(WhatsNewService.ServiceState(knownVersion = "0.9.0"))
        IdeFixture(configure = false).use { ide ->
            val notification = ide.notification("Highlights since 0.9.0")
            assertEquals("IComposer updated to 1.0.0", notification.title)
            assertTrue(notification.content.contains("BizAsset (multi-branch) Load and Commit"), notification.content)
            onEdt {}
            // The notification's action opens the same full-notes dialog as the menu action.
            ide.click(ide.window.frame, "View Full Changes")
            val dialog = ide.dialog("What's New in IComposer 1.0.0")
            assertTrue(notes(dialog).contains("Load Config, Docs, POM, agent rules and SDK samples"))
            ide.click(dialog, "OK")
        }
    }
}
