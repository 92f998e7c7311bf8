/*
 * Checks the ways a file's local-current-hash in the dev hash snapshot gets refreshed: the Update
 * Current Hash action on the open file, and a plain editor save. It also checks that the action
 * refuses files that are not API or function Groovy sources. currentHash reads the entry keyed by
 * the file's project-relative path.
 */
package com.garrorio.intellij.plugins.icomposer.push

import com.garrorio.intellij.plugins.icomposer.IdeFixture
import com.garrorio.intellij.plugins.icomposer.IdeFixture.Companion.onEdt
import com.garrorio.intellij.plugins.icomposer.utils.HashUtils
import com.google.gson.JsonParser
import com.intellij.openapi.fileEditor.FileDocumentManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class UpdateCurrentHashTest {
    private fun currentHash(ide: IdeFixture) = JsonParser.parseString(ide.file(".idea/icomposer/dev/loadallcode_hashes.json").readText())
        .asJsonObject[API].asJsonObject["local-current-hash"].asString

    @Test
    fun `Update Local Current Hash records the open file's hash`() = IdeFixture().use { ide ->
        ide.reloadAllCode()
        ide.edit(API, "return [ok: 1]\n")
        // get() blocks until the action finishes, so the notification and the snapshot are checked
        // after its work is done.
        ide.perform("IComposer.UpdateCurrentHash").get()
        ide.notification("Updated local-current-hash: getPolicy.groovy")
        assertEquals(HashUtils.calculateMD5("return [ok: 1]\n"), currentHash(ide))
    }

    @Test
    fun `another kind of file is refused`() = IdeFixture().use { ide ->
        ide.reloadAllCode()
        ide.edit(".gitignore")
        ide.perform("IComposer.UpdateCurrentHash").get()
        ide.notification("Not an API/Function .groovy file")
        // JUnit runs only test methods that return nothing, so the block ends with Unit instead of
        // the notification's result.
        Unit
    }

    @Test
    fun `saving an API file in the editor records its hash`() = IdeFixture().use { ide ->
        ide.reloadAllCode()
        ide.edit(API, "return [ok: 2]\n")
        // The documents are saved through FileDocumentManager on the EDT, with no action
        // performed, and the stored hash must still follow the new text.
        onEdt { FileDocumentManager.getInstance().saveAllDocuments() }
        assertEquals(HashUtils.calculateMD5("return [ok: 2]\n"), currentHash(ide))
    }
}
