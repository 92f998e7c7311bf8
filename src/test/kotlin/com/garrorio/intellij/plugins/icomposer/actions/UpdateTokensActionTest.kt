package com.garrorio.intellij.plugins.icomposer.actions

import com.garrorio.intellij.plugins.icomposer.IdeFixture
import com.garrorio.intellij.plugins.icomposer.services.IComposerProjectService
import com.intellij.openapi.wm.ToolWindowManager
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.JLabel
import javax.swing.JTextArea

class UpdateTokensActionTest {
    @Test
    fun `Update Tokens writes both tokens to the cache file`() = IdeFixture().use { ide ->
        ide.perform("IComposer.UpdateTokens").get()
        // Notifications are polled, so they may appear after get() has returned.
        ide.notification("MC token updated successfully")
        ide.notification("Test token updated successfully")
        val cache = ide.file(".garrorio/cache/garrorio-auth/cache.json").readText()
        assertTrue(cache.contains("developer"), cache)
    }

    @Test
    fun `a wrong password fails the MC token and Open Console shows the error in the Notifications tool window beside its history`() =
        IdeFixture(mapOf("MC Password:" to "wrong")).use { ide ->
            ide.perform("IComposer.UpdateTokens").get()
            ide.notification("Failed to update MC token")
            ide.notification("Failed to update Test token")
            // The console is expected to become a second tab of the Notifications tool window,
            // after the existing history tab, and to be selected.
            val notifications = IdeFixture.onEdt { ToolWindowManager.getInstance(ide.project).getToolWindow("Notifications")!!.contentManager }
            val history = IdeFixture.onEdt { notifications.contents.single() }
            ide.click(ide.window.frame, "Open Console")
            val console = IdeFixture.poll(10, "the console") {
                // Waits until the console tab exists and its text already holds the failure
                // message.
                IdeFixture.onEdt { notifications.findContent("IComposer console")?.component as? JTextArea }?.takeIf { it.text.contains("Failed to update") }
            }
            IdeFixture.onEdt {
                assertEquals(listOf(history, notifications.findContent("IComposer console")), notifications.contents.toList())
                assertSame(console, notifications.component.selectedComponent)
            }
        }

    @Test
    fun `signing in with no Test URL keeps the MC token`() = IdeFixture(mapOf("DEV URL:" to "")).use { ide ->
        runBlocking { ide.project.getService(IComposerProjectService::class.java).apiClient.setToken() }
        ide.notification("Update Token Success")
        val cache = ide.file(".garrorio/cache/garrorio-auth/cache.json").readText()
        assertTrue(cache.contains("aws_sg_garrorio_portal"), cache)
    }

    @Test
    fun `with no MC URL the Configuration Error dialog opens Settings`() = IdeFixture(configure = false).use { ide ->
        ide.perform("IComposer.UpdateTokens").get()
        ide.click(ide.dialog("Configuration Error"), "Open Settings")
        val settings = ide.dialog("iComposer")
        assertTrue(IdeFixture.all(settings).any { it is JLabel && it.text == "MC URL:" })
        // Cancel closes the settings dialog before the fixture closes the project.
        ide.click(settings, "Cancel")
    }
}
