/*
 * Drives the push actions end to end through an IdeFixture. Each test reloads all code from the
 * Test server, edits the open file, performs an action by its id, and expects that action's
 * notification. It then checks the local files and reads the server record back through record().
 * Reloading comes first because it writes the API and function files that the tests edit. Each
 * test gets its own fixture, closed by use.
 */
package com.garrorio.intellij.plugins.icomposer.push

import com.garrorio.intellij.plugins.icomposer.IdeFixture
import com.garrorio.intellij.plugins.icomposer.IdeFixture.Companion.all
import com.garrorio.intellij.plugins.icomposer.IdeFixture.Companion.onEdt
import com.garrorio.intellij.plugins.icomposer.IdeFixture.Companion.poll
import com.garrorio.intellij.plugins.icomposer.utils.HashUtils
import com.intellij.openapi.wm.ToolWindowManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.text.JTextComponent

class PushActionsTest {
    @Test
    fun `Push Current Code saves the edit, updates the Test record, the metadata and the baseline`() = IdeFixture().use { ide ->
        ide.reloadAllCode()
        val code = "return [ok: 1]\n"
        ide.edit(API, code)
        // A successful push must do four things, checked below: save the edit to disk, make it the
        // server's Content, and move the metadata Version from the seeded 1 to 2 with a lastPushAt
        // stamp. It must also set the bulk-push baseline to the MD5 of the pushed text.
        ide.perform("IComposer.PushCurrentCode")
        ide.notification("File push env successfully")
        assertEquals(code, ide.file(API).readText())
        val saved = record(ide.testUrl, "restful", "getPolicy")
        assertEquals(code, saved["Content"].asString)
        val metadata = ide.file(".metadata/api/getPolicy.metadata.json").readText()
        // The metadata check matches substrings of pretty-printed JSON, so the exact spacing in
        // "Version": 2 matters.
        assertTrue(metadata.contains("\"Version\": 2") && metadata.contains("\"lastPushAt\""), metadata)
        val hashes = ide.file(".idea/icomposer/dev/loadallcode_hashes.json").readText()
        // The baseline is stored as the MD5 of the exact pushed text, trailing newline included.
        assertTrue(hashes.contains("\"bulk-push-base-hash\": \"${HashUtils.calculateMD5(code)}\""), hashes)
    }

    @Test
    fun `content that does not compile shows Compile Error and leaves the server unchanged`() = IdeFixture().use { ide ->
        ide.reloadAllCode()
        // The unclosed list literal does not compile, so the action must stop before anything
        // reaches the server.
        ide.edit(API, "return [ok: \n")
        ide.perform("IComposer.PushCurrentCode")
        ide.notification("Compile Error: ")
        val kept = record(ide.testUrl, "restful", "getPolicy")
        // Version 1 and the seeded body, which mentions request.policyNo, show that the server
        // record was not written.
        assertEquals(1, kept["Version"].asInt)
        assertTrue(kept["Content"].asString.contains("request.policyNo"))
    }

    @Test
    fun `Push and Test opens the test page in a tab named after the file`() = IdeFixture().use { ide ->
        ide.reloadAllCode()
        ide.edit(FUNCTION, "def calcPremium(a) { a * 2 }\n")
        ide.perform("IComposer.PushAndTestCurrentCode")
        ide.notification("Current code pushed and tested successfully")
        // The test page tab appears some time after the notification, so the lookup is polled
        // until it yields a non-null address. Each look at the tool window and its Swing
        // components runs inside onEdt.
        val address = poll(10, "the test page tab") {
            onEdt {
                val tab = ToolWindowManager.getInstance(ide.project).getToolWindow("IComposer Tools")
                    ?.contentManager?.contents?.find { it.displayName == "calcPremium" }
                // The address is the text of the first non-empty text component inside the tab;
                // while the tab or its text is missing the block yields null and the polling goes
                // on.
                tab?.let { all(it.component!!).filterIsInstance<JTextComponent>().firstOrNull { f -> f.text.isNotEmpty() }?.text }
            }
        }
        // Regex.escape makes the '.', '?' and '#' of the URL match literally. 3101 is the seeded
        // id of calcPremium, and exchange_code must be 36 hex digits and dashes, the shape of a
        // UUID.
        val page = Regex.escape("${ide.testUrl}/ui/api-orchestrate/#/groovyFunctionDetail/3101?isOnlyTest=true&exchange_code=")
        assertTrue(Regex("$page[0-9a-f-]{36}").matches(address), address)
    }
}
