/*
 * Tests Reload All Code, which fetches APIs, functions and models into src/dev along with their
 * metadata and the hash snapshot. The helpers sign in and save records on the Test server directly
 * over HTTP, so a later reload meets changes made on the server. The conflict test changes a
 * record on both sides and drives the Reload Conflicts dialog and a per-record conflict dialog
 * through Swing. The last test points the DEV URL at localhost:1 to make every fetch fail.
 */
package com.garrorio.intellij.plugins.icomposer.reload

import com.garrorio.intellij.plugins.icomposer.IdeFixture
import com.garrorio.intellij.plugins.icomposer.IdeFixture.Companion.all
import com.garrorio.intellij.plugins.icomposer.IdeFixture.Companion.onEdt
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.event.MouseEvent
import java.net.HttpURLConnection
import java.net.URI
import javax.swing.JTable
import javax.swing.SwingUtilities

class ReloadAllCodeActionTest {
    private val api = "src/dev/Platform/PolicyPlatform/api/getPolicy/getPolicy.groovy"
    private val function = "src/dev/BusinessCore/PolicyCore/function/calcPremium/calcPremium.groovy"

    private fun reloadAll(ide: IdeFixture) {
        // perform returns while the action waits on its dialog. OK is clicked first, and only then
        // does get() block until the reload ends.
        val done = ide.perform("IComposer.ReloadAllCode")
        ide.click(ide.dialog("Reload Code"), "OK")
        done.get()
    }

    /** Posts [body] to the Test server's [path], signed in as the seed's user. */
    private fun post(ide: IdeFixture, path: String, body: String, token: String? = null): String {
        // Writes the JSON body and returns the response text. HttpURLConnection throws from
        // inputStream on an error status, so a failed sign-in or save fails the test.
        val con = URI("${ide.testUrl}$path").toURL().openConnection() as HttpURLConnection
        con.requestMethod = "POST"
        con.doOutput = true
        con.setRequestProperty("Content-Type", "application/json")
        token?.let { con.setRequestProperty("Authorization", "Bearer $it") }
        con.outputStream.use { it.write(body.toByteArray()) }
        return con.inputStream.use { it.readBytes().decodeToString() }
    }

    private fun saveOnServer(ide: IdeFixture, kind: String, id: Int, name: String, content: String) {
        // The token is cut out of the raw JSON with a regex that accepts only word characters, and
        // !! fails the test if none is found.
        val token = Regex("\"access_token\":\"(\\w+)\"").find(
            post(ide, "/cas/get-token", """{"tenant_code":"DEMO","username":"developer","password":"demo123"}""")
        )!!.groupValues[1]
        // The content is placed into the JSON unescaped, so callers must pass newlines already
        // escaped as \\n.
        post(ide, "/api/platform/rule/v1/flow/$kind/save", """{"Id":$id,"Name":"$name","Content":"$content"}""", token)
    }

    @Test
    fun `Reload All Code writes the code, its metadata and the hash snapshot`() = IdeFixture().use { ide ->
        reloadAll(ide)
        ide.notification("Files initialized successfully!")
        // The seeded server content is recognised by a known line in each file. The model is
        // written as a Groovy file in a folder of its own name.
        assertTrue(ide.file(api).readText().contains("request.policyNo"))
        assertTrue(ide.file(function).readText().contains("sumInsured * rate"))
        assertTrue(ide.file("src/dev/Platform/PolicyPlatform/model/PolicyModel/PolicyModel.groovy").isFile)
        assertTrue(ide.file(".metadata/api/getPolicy.metadata.json").readText().contains("\"pluginVersion\""))
        assertTrue(ide.file(".metadata/function/calcPremium.metadata.json").isFile)
        // The snapshot must hold entries for both the API and the function file.
        val hashes = ide.file(".idea/icomposer/dev/loadallcode_hashes.json").readText()
        assertTrue(hashes.contains("getPolicy.groovy") && hashes.contains("calcPremium.groovy"), hashes)
    }

    @Test
    fun `choosing modules without ticking one is refused`() = IdeFixture().use { ide ->
        val done = ide.perform("IComposer.ReloadAllCode")
        val dialog = ide.dialog("Reload Code")
        // Switching to module selection and confirming with none ticked must be refused, and
        // nothing may be written under src/dev.
        ide.click(dialog, "Load by select module")
        ide.click(dialog, "OK")
        done.get()
        ide.notification("Please select at least one module, or choose 'Load all module'.")
        assertTrue(!ide.file("src/dev").exists())
    }

    @Test
    fun `records changed on both sides are listed as conflicts and resolved one by one`() = IdeFixture().use { ide ->
        reloadAll(ide)
        ide.notification("Files initialized successfully!")
        // The API is changed in the editor while the function is overwritten on disk, so both
        // kinds of local change meet a server change.
        ide.edit(api, "return 'local api'\n")
        ide.file(function).writeText("return 'local function'\n")
        // 3001 and 3101 are the seeded ids of the two records.
        saveOnServer(ide, "restful", 3001, "getPolicy", "return 'remote api'\\n")
        saveOnServer(ide, "function", 3101, "calcPremium", "return 'remote function'\\n")

        val done = ide.perform("IComposer.ReloadAllCode")
        ide.click(ide.dialog("Reload Code"), "OK")
        val conflicts = ide.dialog("Reload Conflicts")
        // Rows are found by the name in column 3, not by index, so the test does not depend on row
        // order.
        val table = all(conflicts).filterIsInstance<JTable>().single()
        val row = { name: String -> onEdt { (0 until table.rowCount).first { table.getValueAt(it, 3) == name } } }
        // Both records changed on both sides, so there are exactly two conflicts.
        assertEquals(2, onEdt { table.rowCount })
        onEdt { table.setRowSelectionInterval(row("getPolicy"), row("getPolicy")) }
        ide.click(conflicts, "Accept Local")
        // A double click (click count 2) on calcPremium's name cell opens its own conflict dialog.
        // The event is sent through invokeLater, so the test thread is free to wait for that
        // dialog.
        val rect = onEdt { table.getCellRect(row("calcPremium"), 3, true) }
        SwingUtilities.invokeLater {
            table.dispatchEvent(MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, rect.x + 2, rect.y + 2, 2, false, MouseEvent.BUTTON1))
        }
        ide.click(ide.dialog("Conflict: calcPremium"), "Accept Remote")
        ide.click(conflicts, "Close")
        done.get()
        // One record took the remote text and one kept the local text, which the file checks below
        // confirm.
        ide.notification("Reload completed. Applied remote: 1 of 2, kept local: 1.")
        assertEquals("return 'local api'\n", ide.file(api).readText())
        assertEquals("return 'remote function'\n", ide.file(function).readText())
    }

    @Test
    fun `levels whose lists cannot be fetched are reported as errors`() {
        // The DEV URL field is overridden with localhost:1, so every list request for every level
        // fails.
        IdeFixture(mapOf("DEV URL:" to "http://localhost:1")).use { ide ->
            reloadAll(ide)
            val levels = "Platform, BusinessCore, BusinessRegion, Tenant"
            // Each kind reports all four levels in this order, one line per kind.
            ide.notification("Completed with errors in API: $levels\nCompleted with errors in Function: $levels\nCompleted with errors in Model: $levels")
        }
    }
}
