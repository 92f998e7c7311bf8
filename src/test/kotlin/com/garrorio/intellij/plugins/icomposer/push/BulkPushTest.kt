/*
 * UI tests of Bulk Push to Dev. Each test first reloads all code so local files match the server,
 * then changes files and runs the action. Results are read from the dialog's table, from
 * notifications, and from the server record fetched over HTTP by `record`. Cases cover a plain
 * push, a compile failure with error details and a Force Bulk Push retry, nothing changed, a file
 * deleted after listing, and unsaved editor text. `statuses` turns the table into a name-to-status
 * map, e.g. {"getPolicy" to "Changed"}, so each stage is one comparison.
 */
package com.garrorio.intellij.plugins.icomposer.push

import com.garrorio.intellij.plugins.icomposer.IdeFixture
import com.garrorio.intellij.plugins.icomposer.IdeFixture.Companion.all
import com.garrorio.intellij.plugins.icomposer.IdeFixture.Companion.onEdt
import com.garrorio.intellij.plugins.icomposer.IdeFixture.Companion.setField
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Container
import java.awt.event.MouseEvent
import javax.swing.AbstractButton
import javax.swing.JComboBox
import javax.swing.JTable
import javax.swing.SwingUtilities
import javax.swing.text.JTextComponent

class BulkPushTest {
    private fun table(dialog: Container) = all(dialog).filterIsInstance<JTable>().single()

    /** The push status of each file row, by file name. */
    private fun statuses(dialog: Container) = onEdt {
        val t = table(dialog)
        (0 until t.rowCount).filter { t.getValueAt(it, 2) != "" }.associate { t.getValueAt(it, 1) to t.getValueAt(it, 3) }
    }

    @Test
    fun `Bulk Push to Dev pushes the changed files, which are then no longer listed for Dev`() = IdeFixture().use { ide ->
        ide.reloadAllCode()
        ide.file(API).writeText("return [ok: 1]\n")
        ide.file(FUNCTION).writeText("def calcPremium(a) { a * 2 }\n")
        ide.perform("IComposer.BulkPushToTest")
        val dialog = ide.dialog("Bulk Push to Dev - 2 files changed")
        assertEquals(mapOf("calcPremium" to "Changed", "getPolicy" to "Changed"), statuses(dialog))
        ide.click(dialog, "Bulk Push")
        ide.notification("Bulk Push Completed (Success: 2, Failed: 0)")
        assertEquals(mapOf("calcPremium" to "Success", "getPolicy" to "Success"), statuses(dialog))
        // The test server now holds the pushed text.
        assertEquals("return [ok: 1]\n", record(ide.testUrl, "restful", "getPolicy")["Content"].asString)
        ide.click(dialog, "OK")
        // Pushed files no longer count as changed, so reopening lists 0 files.
        ide.perform("IComposer.BulkPushToTest")
        ide.click(ide.dialog("Bulk Push to Dev - 0 files changed"), "Cancel")
    }

    @Test
    fun `a failed row shows its error on double-click and Force Bulk Push retries it`() = IdeFixture().use { ide ->
        ide.reloadAllCode()
        // The unclosed bracket makes the script fail to compile on the server.
        ide.file(API).writeText("return [ok: \n")
        ide.perform("IComposer.BulkPushToTest")
        val dialog = ide.dialog("Bulk Push to Dev")
        // Switches the target to Portal, whose server is `mcUrl`, as the check after the forced
        // push shows.
        onEdt { setField(dialog, "Env: ", "Portal") }
        ide.click(dialog, "Bulk Push")
        ide.notification("Bulk Push Completed (Success: 0, Failed: 1)")
        // The double-click opens a modal dialog. Posting it with `invokeLater` lets this thread go
        // on to wait for that dialog. The event carries click count 2 and is handed straight to
        // the table's listeners.
        SwingUtilities.invokeLater {
            val t = table(dialog)
            // Gets the name cell of the only failed row. The +5 offsets put the click inside that
            // cell.
            val cell = t.getCellRect((0 until t.rowCount).single { t.getValueAt(it, 3) == "Failed" }, 1, true)
            val click = MouseEvent(t, MouseEvent.MOUSE_CLICKED, 0, 0, cell.x + 5, cell.y + 5, 2, false)
            t.mouseListeners.forEach { it.mouseClicked(click) }
        }
        val details = ide.dialog("Error Details - getPolicy")
        assertTrue(onEdt { all(details).filterIsInstance<JTextComponent>().single().text }.startsWith("Compile Error: "))
        ide.click(details, "OK")
        // The file is corrected before forcing, so the retry compiles and succeeds.
        ide.file(API).writeText("return [ok: 2]\n")
        ide.click(dialog, "Force Bulk Push")
        ide.notification("Force Push Completed (Success: 1, Failed: 0)")
        assertEquals("return [ok: 2]\n", record(ide.mcUrl, "restful", "getPolicy")["Content"].asString)
        ide.click(dialog, "OK")
    }

    @Test
    fun `with nothing changed there is nothing to push`() = IdeFixture().use { ide ->
        ide.reloadAllCode()
        ide.perform("IComposer.BulkPushToTest")
        ide.notification("No files to push (no changes detected)")
        Unit
    }

    @Test
    fun `a file gone since the list was made fails its row and leaves the server copy`() = IdeFixture().use { ide ->
        ide.reloadAllCode()
        ide.file(API).writeText("return [ok: 1]\n")
        ide.perform("IComposer.BulkPushToTest")
        val dialog = ide.dialog("Bulk Push to Dev - 1 files changed")
        // The file is deleted after the list was built. Its row must fail, and the server keeps
        // the seeded content containing `request.policyNo`.
        ide.file(API).delete()
        ide.click(dialog, "Bulk Push")
        assertTrue(ide.notification("Bulk Push Completed").content.contains("(Success: 0, Failed: 1)"))
        assertEquals(mapOf("getPolicy" to "Failed"), statuses(dialog))
        assertTrue(record(ide.testUrl, "restful", "getPolicy")["Content"].asString.contains("request.policyNo"))
        ide.click(dialog, "OK")
    }

    @Test
    fun `unsaved editor text that made a file changed is what gets pushed, and the environment is fixed while pushing`() =
        IdeFixture().use { ide ->
            ide.reloadAllCode()
            // Changes the editor text without saving, which alone makes the file count as changed.
            ide.edit(API, "return [ok: 3]\n")
            ide.perform("IComposer.BulkPushToTest")
            val dialog = ide.dialog("Bulk Push to Dev - 1 files changed")
            val env = onEdt { all(dialog).filterIsInstance<JComboBox<*>>().single() }
            // The click and the `isEnabled` read run in one EDT task, so the combo box state is
            // seen before the push completes.
            val envEnabledWhilePushing = onEdt {
                all(dialog).filterIsInstance<AbstractButton>().first { it.text == "Bulk Push" }.doClick()
                env.isEnabled
            }
            assertFalse(envEnabledWhilePushing)
            ide.notification("Bulk Push Completed (Success: 1, Failed: 0)")
            assertEquals("return [ok: 3]\n", record(ide.testUrl, "restful", "getPolicy")["Content"].asString)
            // The environment choice is enabled again once the push has finished.
            assertTrue(onEdt { env.isEnabled })
            ide.click(dialog, "OK")
        }
}
