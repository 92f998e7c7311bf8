/*
 * Tests the Add API and Add Service Function dialogs in DEV mode. Filling a dialog creates the
 * asset, writes its groovy file under src/dev and its metadata under .metadata, and a later Reload
 * All Code lists a new API as a conflict. Invalid input must keep the dialog open with an error
 * label. The save must leave the EDT free, which is checked by holding MC's answer on a latch.
 * Fields are found by the label just before them in component order, and all Swing access goes
 * through onEdt.
 */
package com.garrorio.intellij.plugins.icomposer.create

import com.garrorio.intellij.plugins.icomposer.IdeFixture
import com.garrorio.intellij.plugins.icomposer.IdeFixture.Companion.all
import com.garrorio.intellij.plugins.icomposer.IdeFixture.Companion.onEdt
import com.garrorio.intellij.plugins.icomposer.IdeFixture.Companion.poll
import com.garrorio.intellij.plugins.icomposer.IdeFixture.Companion.setField
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.swing.JComboBox
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JTable
import javax.swing.JTextField
import javax.swing.SwingUtilities

class CreateActionsTest {
    /**
     * Takes the component right after the label in depth-first order, pairing labels with fields
     * the same way setField does.
     */
    private fun combo(dialog: JDialog, label: String): JComboBox<*> =
        all(dialog).let { parts -> parts[parts.indexOfFirst { it is JLabel && it.text == label } + 1] as JComboBox<*> }

    /** Selects the item of the combo box after [label] whose text is [text], once it is offered. */
    private fun choose(dialog: JDialog, label: String, text: String) = poll(30, "'$text' in $label") {
        onEdt {
            val combo = combo(dialog, label)
            (0 until combo.itemCount).map { combo.getItemAt(it) }.firstOrNull { it.toString() == text }?.also { combo.selectedItem = it }
        }
    }

    /** Clicks OK and expects the dialog to stay open showing [error]. */
    private fun refused(ide: IdeFixture, dialog: JDialog, error: String) {
        ide.click(dialog, "OK")
        // Both conditions are required: the dialog must still be showing, and a visible label must
        // have exactly the error text. The check runs as soon as click returns, so the label has
        // to be shown by the OK handler itself.
        assertTrue(onEdt { dialog.isShowing && all(dialog).any { it is JLabel && it.text == error && it.isShowing } }, error)
    }

    /** Clicks OK while MC holds its answer to the save at [path]; returns whether the EDT stayed free. MC then fails it. */
    private fun edtFreeWhileSaving(ide: IdeFixture, dialog: JDialog, path: String): Boolean {
        // The reached latch opens when the save request arrives at MC. The release latch holds the
        // answer until the EDT has been probed.
        val reached = CountDownLatch(1)
        val release = CountDownLatch(1)
        // HttpServer sends a request to the context with the longest matching path, so this
        // handler takes over the save at this exact path.
        ide.mc.createContext(path) { exchange ->
            reached.countDown()
            // Waits at most 30 seconds before answering. It then sends 500 with no body (length
            // -1), and the dialog reports this as a failed save.
            release.await(30, TimeUnit.SECONDS)
            exchange.sendResponseHeaders(500, -1)
            exchange.close()
        }
        ide.click(dialog, "OK")
        // Makes sure the save is in flight before the EDT is probed, so the probe happens while
        // the request is outstanding.
        assertTrue(reached.await(30, TimeUnit.SECONDS), "the save reaches MC")
        val free = CountDownLatch(1)
        // This task can run only while the EDT is free. If the save held the EDT until MC
        // answered, the 5-second wait would time out and return false.
        SwingUtilities.invokeLater { free.countDown() }
        // The release latch is counted down whatever the result, so the handler answers and the
        // dialog can finish.
        return free.await(5, TimeUnit.SECONDS).also { release.countDown() }
    }

    @Test
    fun `Add API creates on MC and Test, writes the files and a reload finds it`() = IdeFixture().use { ide ->
        ide.perform("IComposer.AddApi").get()
        val dialog = ide.dialog("Add New API")
        onEdt { setField(dialog.contentPane, "Restful Name:", "quoteApi") }
        choose(dialog, "Module-Group:", "Policy-Policy Core")
        choose(dialog, "Request Method:", "POST")
        choose(dialog, "Request Type:", "Custom")
        choose(dialog, "Request Model:", "PremiumRequest")
        choose(dialog, "Response Type:", "Custom")
        choose(dialog, "Response Model:", "PolicyModel")
        ide.click(dialog, "OK")
        ide.notification("API 'quoteApi' created successfully!")
        // BusinessCore/PolicyCore follows from the chosen Policy-Policy Core module-group, and DEV
        // mode writes under src/dev.
        val path = "src/dev/BusinessCore/PolicyCore/api/quoteApi/quoteApi.groovy"
        assertTrue(ide.file(path).readText().contains("// API: quoteApi"))
        val meta = ide.file(".metadata/api/quoteApi.metadata.json").readText()
        // The metadata must contain OldPrimaryKey and the exact ResponseModelId, including the
        // space after the colon that pretty-printed JSON gives.
        assertTrue(meta.contains("\"OldPrimaryKey\"") && meta.contains("\"ResponseModelId\": 3201"), meta)

        // The future is not waited on yet. The test first answers the Reload Code and Reload
        // Conflicts dialogs, and only calls get after Close.
        val done = ide.perform("IComposer.ReloadAllCode")
        ide.click(ide.dialog("Reload Code"), "OK")
        val conflicts = ide.dialog("Reload Conflicts")
        val table = all(conflicts).filterIsInstance<JTable>().single()
        // Checks columns 1 to 4 of the first row; column 0 is not checked.
        assertEquals(listOf("BusinessCore", "PolicyCore", "quoteApi", path),
            onEdt { (1..4).map { table.getValueAt(0, it) } })
        ide.click(conflicts, "Close")
        done.get()
        Unit
    }

    @Test
    fun `Add API refuses an empty name and a missing module-group`() = IdeFixture().use { ide ->
        ide.perform("IComposer.AddApi").get()
        val dialog = ide.dialog("Add New API")
        refused(ide, dialog, "Restful name cannot be empty")
        onEdt {
            setField(dialog.contentPane, "Restful Name:", "quoteApi")
            (combo(dialog, "Module-Group:").editor.editorComponent as JTextField).text = "no such module"
        }
        refused(ide, dialog, "Please select a valid module-group combination")
        ide.click(dialog, "Cancel")
    }

    @Test
    fun `Add Service Function creates on MC and Test and writes the files`() = IdeFixture().use { ide ->
        ide.perform("IComposer.AddService").get()
        val dialog = ide.dialog("Add New Service Function")
        // The empty-name check is made before any field is filled.
        refused(ide, dialog, "Function name cannot be empty")
        onEdt { setField(dialog.contentPane, "Function Name:", "rateHelper") }
        choose(dialog, "Module-Group:", "Claim-Claim Tenant")
        choose(dialog, "Function Scope:", "Private")
        ide.click(dialog, "OK")
        ide.notification("Service Function 'rateHelper' created successfully!")
        assertTrue(ide.file("src/dev/Tenant/ClaimTenant/function/rateHelper/rateHelper.groovy").isFile)
        val meta = ide.file(".metadata/function/rateHelper.metadata.json").readText()
        // The chosen Private scope must appear in the metadata as the string-valued FuncScope
        // shown here.
        assertTrue(meta.contains("\"OldPrimaryKey\"") && meta.contains("\"FuncScope\": \"2\""), meta)
    }

    @Test
    fun `Add API and Add Service Function save off the EDT, which stays free while MC answers`() = IdeFixture().use { ide ->
        ide.perform("IComposer.AddApi").get()
        val api = ide.dialog("Add New API")
        onEdt { setField(api.contentPane, "Restful Name:", "quoteApi") }
        choose(api, "Module-Group:", "Policy-Policy Core")
        // The save of a new API goes to MC at this path. The held answer then turns into the
        // failure notification below.
        assertTrue(edtFreeWhileSaving(ide, api, "/platform/rule/v1/flow/restful/save"), "EDT free during the API save")
        ide.notification("Failed to save new API")

        ide.perform("IComposer.AddService").get()
        val function = ide.dialog("Add New Service Function")
        onEdt { setField(function.contentPane, "Function Name:", "rateHelper") }
        choose(function, "Module-Group:", "Claim-Claim Tenant")
        // A second context on the same server, this time for the function save path, checks Add
        // Service Function the same way.
        assertTrue(edtFreeWhileSaving(ide, function, "/platform/rule/v1/flow/function/save"), "EDT free during the function save")
        ide.notification("Failed to save new Service Function")
        Unit
    }
}
