/*
 * Tests the two actions that show web pages. Open Help Center adds a HelpCenter tab to the
 * IComposer Tools tool window, and running it again selects that same tab instead of adding
 * another. Open JCEF Browser opens a dialog for the portal address, even when no plugin settings
 * were applied. In both cases the shown address is read from the text fields of the page.
 */
package com.garrorio.intellij.plugins.icomposer.help

import com.garrorio.intellij.plugins.icomposer.IdeFixture
import com.garrorio.intellij.plugins.icomposer.IdeFixture.Companion.all
import com.garrorio.intellij.plugins.icomposer.IdeFixture.Companion.onEdt
import com.garrorio.intellij.plugins.icomposer.IdeFixture.Companion.poll
import com.intellij.openapi.wm.ToolWindowManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Component
import javax.swing.JTextField

class BrowserPagesTest {
    /**
     * Collects the text of every text field under root, which is where the shown address is
     * expected.
     */
    private fun address(root: Component) = all(root).filterIsInstance<JTextField>().map { it.text }

    @Test
    fun `Open Help Center shows the help address in the HelpCenter tab and selects it again`() = IdeFixture().use { ide ->
        val tools = ToolWindowManager.getInstance(ide.project)
        ide.perform("IComposer.OpenHelpCenter").get()
        // The tab appears after the action returns, so it is polled for. singleOrNull also keeps
        // the poll going while no HelpCenter tab, or more than one, exists.
        val tab = poll(60, "HelpCenter tab") {
            onEdt { tools.getToolWindow("IComposer Tools")?.contentManager?.contents?.singleOrNull { it.displayName == "HelpCenter" } }
        }
        assertTrue(onEdt { tab.component!!.isShowing })
        assertTrue("https://docs.vendor.example/icomposer/app_framework/api_orchestration" in onEdt { address(tab.component!!) })

        // Showing the other tool window hides the help tab, so the second run has to make it
        // visible again.
        onEdt { tools.getToolWindow("IComposer")!!.show() }
        assertFalse(onEdt { tab.component!!.isShowing })
        ide.perform("IComposer.OpenHelpCenter").get()
        poll(60, "HelpCenter tab selected again") { onEdt { tab.component!!.isShowing }.takeIf { it } }
        // Exactly one content must remain, so the second run added no duplicate tab.
        assertEquals(listOf(tab), onEdt { tools.getToolWindow("IComposer Tools")!!.contentManager.contents.toList() })
    }

    @Test
    fun `Open JCEF Browser opens the browser for the address the action names`() = IdeFixture(configure = false).use { ide ->
        ide.perform("IComposer.OpenJcefBrowser").get()
        val dialog = ide.dialog("JCEF Browser")
        assertTrue("https://portal.example" in onEdt { address(dialog) })
        ide.click(dialog, "OK")
    }
}
