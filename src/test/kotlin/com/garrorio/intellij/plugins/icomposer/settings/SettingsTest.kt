/*
 * Drives the settings through an IdeFixture. One test checks that values saved before the project
 * is reopened come back in the settings dialog's fields. The other checks that a BizAsset setup
 * without a Git address is refused with a message, and that the stored code source stays DEV.
 */
package com.garrorio.intellij.plugins.icomposer.settings

import com.garrorio.intellij.plugins.icomposer.IdeFixture
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.text.JTextComponent

class SettingsTest {
    @Test
    fun `saved settings come back in the form after the folder is opened again`() = IdeFixture().use { ide ->
        ide.reopen()
        val state = ide.file(".idea/workspace.json").readText()
        // The password has to come back in the form below, yet it must not appear in plain text in
        // .idea/workspace.json.
        assertFalse(state.contains("demo123"), state)
        val opened = ide.perform("IComposer.OpenSettings")
        val dialog = ide.dialog("iComposer")
        val form = IdeFixture.onEdt {
            val all = IdeFixture.all(dialog)
            // Takes the component listed right after the label with that text. If no label
            // matches, indexOfFirst gives -1, so element 0 is taken and the cast fails.
            fun text(label: String) = (all[all.indexOfFirst { it is JLabel && it.text == label } + 1] as JTextComponent).text
            listOf(text("MC URL:"), text("MC Password:"), text("DEV URL:"),
                all.filterIsInstance<JCheckBox>().first { it.text.startsWith("DEV uses") }.isSelected)
        }
        // Cancel closes the dialog without applying anything, and only then is the action that
        // opened it awaited.
        ide.click(dialog, "Cancel")
        opened.get()
        assertEquals(listOf(ide.mcUrl, "demo123", ide.testUrl, true), form)
    }

    @Test
    fun `BizAsset without a Git Address is refused`() = IdeFixture().use { ide ->
        val error = ide.applySettings(mapOf("Code Source:" to CodeSource.BIZASSET, "Branch Name:" to "main"))
        assertEquals("Git Address is required when BizAsset Configuration is enabled.", error)
        assertEquals(CodeSource.DEV, IComposerSettingsState.getInstance(ide.project).codeSource)
    }
}
