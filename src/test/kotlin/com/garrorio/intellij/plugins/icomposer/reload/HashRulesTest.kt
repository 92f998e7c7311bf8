/*
 * Tests HashUtils and the project's HashService directly, mostly with IdeFixture(configure =
 * false). Each file has an entry in a per-source snapshot, .idea/icomposer/dev or
 * bizasset/loadallcode_hashes.json. The entry holds server and local base hashes, a local current
 * hash, and a baseline for each BaselineTarget. A scan for a target lists a file as modified or
 * new by comparing its current hash with that target's baseline. Each update method advances only
 * its own baseline.
 */
package com.garrorio.intellij.plugins.icomposer.reload

import com.garrorio.intellij.plugins.icomposer.IdeFixture
import com.garrorio.intellij.plugins.icomposer.IdeFixture.Companion.onEdt
import com.garrorio.intellij.plugins.icomposer.services.HashService.BaselineTarget
import com.garrorio.intellij.plugins.icomposer.services.IComposerProjectService
import com.garrorio.intellij.plugins.icomposer.settings.CodeSource
import com.garrorio.intellij.plugins.icomposer.settings.IComposerSettingsState
import com.garrorio.intellij.plugins.icomposer.utils.HashUtils
import com.intellij.openapi.fileEditor.FileDocumentManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.File

class HashRulesTest {
    /**
     * Writes a file under the project folder, creating its parent folders, and returns it so it
     * can be passed to the hash service.
     */
    private fun IdeFixture.write(path: String, text: String) = file(path).apply { parentFile.mkdirs(); writeText(text) }

    @Test
    fun `MD5s are lowercase hex, equal for CRLF and LF text, and compared without case or surrounding blanks`() {
        // The MD5 of abc, which must come out as lowercase hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", HashUtils.calculateMD5("abc"))
        // A temp file with CRLF endings must hash like the LF string, so line endings do not
        // change a hash. A missing file throws IllegalArgumentException.
        val crlf = File.createTempFile("crlf", ".groovy").apply { writeText("a\r\nb\r\n"); deleteOnExit() }
        assertEquals(HashUtils.calculateMD5("a\nb\n"), HashUtils.calculateMD5(crlf))
        assertThrows<IllegalArgumentException> { HashUtils.calculateMD5(File(crlf.parentFile, "missing-${crlf.name}")) }
        // compareHashes trims blanks and ignores case. Two nulls count as equal, while one null
        // against a hash does not.
        assertTrue(HashUtils.compareHashes(" 900150983CD24FB0D6963F7D28E17F72\n", "900150983cd24fb0d6963f7d28e17f72"))
        assertTrue(HashUtils.compareHashes(null, null))
        assertFalse(HashUtils.compareHashes("900150983cd24fb0d6963f7d28e17f72", null))
    }

    @Test
    fun `commit, bulk push and portal push each advance only their own baseline`() = IdeFixture(configure = false).use { ide ->
        val hashes = ide.project.getService(IComposerProjectService::class.java).hashService
        val a = ide.write("src/dev/P/G/api/a/a.groovy", "v1\n")
        /** What each target lists, in the order commit, bulk push, portal push: M for modified, N for new. */
        fun listed() = BaselineTarget.values().map { target ->
            hashes.scanAndFilterHashEntriesDetailed(target).run {
                modifiedFiles.map { "M " + it.substringAfterLast('/') } + newFiles.map { "N " + it.substringAfterLast('/') }
            }
        }
        // After base hashes of v1 are recorded for a, no target lists it, so this update also sets
        // every target's baseline.
        hashes.updateBaseHashes(a, HashUtils.calculateMD5("v1\n"), HashUtils.calculateMD5("v1\n"), "api")
        assertEquals(listOf(listOf<String>(), listOf(), listOf()), listed())

        a.writeText("v2\n")
        // Recording the v2 hash makes a modified (M) for all three targets.
        hashes.updateFileHashFromContent(a, "v2\n")
        assertEquals(List(3) { listOf("M a.groovy") }, listed())

        // Of the function f, the model m and the bizasset file b, only f is listed next, so dev
        // scans skip models and the other code source.
        val f = ide.write("src/dev/P/G/function/f/f.groovy", "f1\n")
        ide.write("src/dev/P/G/model/m/m.groovy", "m1\n")
        ide.write("src/bizasset/P/G/api/b/b.groovy", "b1\n")
        // a's text is supplied as v1 in the map, which overrides the v2 on disk. a's current hash
        // returns to v1, so only the new f is listed.
        hashes.refreshWorkspaceLocalCurrentHashes(CodeSource.DEV, mapOf("src/dev/P/G/api/a/a.groovy" to "v1\n"))
        assertEquals(List(3) { listOf("N f.groovy") }, listed())
        // Without the map, a's file on disk (v2) is hashed again, and a is modified once more.
        hashes.refreshWorkspaceLocalCurrentHashes(CodeSource.DEV)
        assertEquals(List(3) { listOf("M a.groovy", "N f.groovy") }, listed())

        // Moving the commit baseline of a and f empties only the commit list; bulk push and portal
        // push still list both.
        hashes.updateCommitBaseline(a)
        hashes.updateCommitBaseline(f)
        assertEquals(listOf(listOf(), listOf("M a.groovy", "N f.groovy"), listOf("M a.groovy", "N f.groovy")), listed())
        hashes.updateBulkPushBaseline(a)
        hashes.updateBulkPushBaseline(f)
        assertEquals(listOf(listOf(), listOf(), listOf("M a.groovy", "N f.groovy")), listed())
        // Only a reaches the portal baseline, so f stays new for portal push.
        hashes.updatePortalPushBaseline(a)
        assertEquals(listOf(listOf(), listOf(), listOf("N f.groovy")), listed())
    }

    @Test
    fun `BizAsset hashes go to their own snapshot, keep reload's flags when updated without them, and excluded files are not offered for commit`() =
        IdeFixture(configure = false).use { ide ->
            val hashes = ide.project.getService(IComposerProjectService::class.java).hashService
            // Both files sit under src/bizasset: a function that stays committable and an API
            // excluded from commit.
            val kept = "src/bizasset/P/G/function/kept/kept.groovy"
            val excluded = "src/bizasset/P/G/api/excluded/excluded.groovy"
            val v1 = HashUtils.calculateMD5("v1\n")
            hashes.updateBaseHashes(ide.write(kept, "v1\n"), v1, v1, "function")
            // The excluded entry gets a server base hash that differs from its local one, the
            // excludeFromCommit flag and a recordUsage of 3.
            hashes.updateBaseHashes(ide.write(excluded, "v1\n"), "server-1", v1, "api", excludeFromCommit = true, recordUsage = 3)
            // Bizasset paths go only into the bizasset snapshot; the dev snapshot is not even
            // created.
            assertTrue(ide.file(".idea/icomposer/bizasset/loadallcode_hashes.json").readText().contains(excluded))
            assertFalse(ide.file(".idea/icomposer/dev/loadallcode_hashes.json").exists())

            // Passing null for both flags must keep the stored true and 3, while the server base
            // hash moves to server-2.
            hashes.updateBaseHashes(ide.file(excluded), "server-2", v1, "api", null, null)
            val entry = hashes.loadFullHashSnapshotForRelativePath(excluded).getValue(excluded)
            assertEquals(listOf<Any?>("server-2", true, 3), listOf(entry.serverBaseHash, entry.excludeFromCommit, entry.recordUsage))

            // Switching the code source to BIZASSET makes commit detection read the bizasset
            // snapshot.
            IComposerSettingsState.getInstance(ide.project).codeSource = CodeSource.BIZASSET
            ide.file(kept).writeText("v2\n")
            ide.file(excluded).writeText("v2\n")
            // Both files change to v2, yet only kept is listed: the excluded file is neither
            // modified nor new for commit.
            val detected = hashes.detectCommitHashEntriesDetailed().filteredHashResult
            assertEquals(listOf(kept), detected.modifiedFiles)
            assertEquals(listOf<String>(), detected.newFiles)
        }

    @Test
    fun `an API or function file first saved or hashed without a snapshot entry is listed as new for every target`() =
        IdeFixture(configure = false).use { ide ->
            val hashes = ide.project.getService(IComposerProjectService::class.java).hashService
            // a exists on disk, empty and with no snapshot entry, before it is edited and saved
            // through the editor. f is hashed through updateFileHash. Neither got base hashes, so
            // every target lists both as new.
            ide.write("src/dev/P/G/api/a/a.groovy", "")
            ide.edit("src/dev/P/G/api/a/a.groovy", "a1\n")
            onEdt { FileDocumentManager.getInstance().saveAllDocuments() }
            hashes.updateFileHash(ide.write("src/dev/P/G/function/f/f.groovy", "f1\n"))
            val listed = BaselineTarget.values().map { hashes.scanAndFilterHashEntriesDetailed(it).newFiles }
            assertEquals(List(3) { listOf("src/dev/P/G/api/a/a.groovy", "src/dev/P/G/function/f/f.groovy") }, listed)
        }

    @Test
    fun `a snapshot with a malformed value keeps its other entries when a hash is updated, and an unreadable one is left as it is`() =
        IdeFixture(configure = false).use { ide ->
            val hashes = ide.project.getService(IComposerProjectService::class.java).hashService
            val v1 = HashUtils.calculateMD5("v1\n")
            val a = "src/dev/P/G/api/a/a.groovy"
            val b = ide.write("src/dev/P/G/api/b/b.groovy", "v2\n")
            // The hand-written snapshot gives RecordUsage an empty string where the other entries
            // hold hashes.
            val snapshot = ide.write(".idea/icomposer/dev/loadallcode_hashes.json",
                """{"$a": {"local-base-hash": "$v1", "local-current-hash": "$v1", "RecordUsage": ""}}""")
            // Updating b must keep a's entry as written and add one for b.
            hashes.updateFileHashFromContent(b, "v2\n")
            val entries = hashes.loadFullHashSnapshotForCodeSource(CodeSource.DEV)
            // Snapshot keys are project-relative paths, and relativeTo(ide.folder) turns b into
            // that form.
            assertEquals(listOf(v1, HashUtils.calculateMD5("v2\n")), listOf(entries[a]?.localBaseHash, entries[b.relativeTo(ide.folder).path]?.localCurrentHash))

            // The JSON ends in two closing braces, so dropping two characters leaves text that no
            // longer parses. Both later updates must leave that file exactly as it was.
            val cut = snapshot.readText().dropLast(2)
            snapshot.writeText(cut)
            hashes.updateFileHashFromContent(b, "v3\n")
            hashes.updateCommitBaseline(b)
            assertEquals(cut, snapshot.readText())
        }
}
