/*
 * Tests Load Current From BizAsset, which reloads the file selected in the editor from the branch.
 * After a full load, an untouched file only gets its metadata refreshed. A file changed on disk
 * leads first to a Code Comparison dialog and then to Resolve Code Changes, where the chosen
 * button decides which text stays on disk.
 */
package com.garrorio.intellij.plugins.icomposer.bizasset

import com.garrorio.intellij.plugins.icomposer.IdeFixture
import com.garrorio.intellij.plugins.icomposer.settings.CodeSource
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LoadCurrentFromBizAssetTest {
    private val biz = mapOf(
        "Code Source:" to CodeSource.BIZASSET, "Git Address:" to "https://git.example.com/demo/icomposer-assets.git",
        "Branch Name:" to "main"
    )
    private val path = "src/bizasset/Platform/PolicyPlatform/api/getPolicy/getPolicy.groovy"

    private fun loadAll(ide: IdeFixture) {
        ide.perform("IComposer.LoadFromBizAsset").get()
        ide.notification("All code reloaded successfully from multi-branch")
    }

    /** Changes the loaded file on disk, opens it and loads it from the branch up to the choice after the diff. */
    private fun loadChanged(ide: IdeFixture, choice: String): Pair<String, String> {
        // The text just loaded is the remote version. Prefixing a line makes the local copy
        // differ, while the remote text is kept for the later assertion.
        val remote = ide.file(path).readText()
        ide.file(path).writeText("// edited\n$remote")
        // The action acts on the file selected in the editor, so the file is opened before the
        // action is performed.
        ide.edit(path)
        ide.perform("IComposer.LoadCurrentFromBizAsset").get()
        // The comparison is shown first. The resolve dialog is looked for only after the
        // comparison is closed.
        ide.click(ide.dialog("Code Comparison - getPolicy"), "Close")
        ide.click(ide.dialog("Resolve Code Changes"), choice)
        // Returns the remote and local texts, so each test can assert the text its choice should
        // leave.
        return remote to "// edited\n$remote"
    }

    @Test
    fun `unchanged file refreshes metadata, a changed one takes the remote version on Use Remote`() = IdeFixture(biz).use { ide ->
        loadAll(ide)
        ide.edit(path)
        ide.perform("IComposer.LoadCurrentFromBizAsset").get()
        ide.notification("Code unchanged. Metadata refreshed with latest version.")
        // Refreshing the metadata writes it under .metadata/api, named after the API.
        assertTrue(ide.file(".metadata/api/getPolicy.metadata.json").exists())
        val (remote, _) = loadChanged(ide, "Use Remote Version")
        ide.notification("Current code reloaded successfully from multi-branch")
        assertEquals(remote, ide.file(path).readText())
    }

    @Test
    fun `Keep Local Version leaves the file as it was`() = IdeFixture(biz).use { ide ->
        loadAll(ide)
        val (_, local) = loadChanged(ide, "Keep Local Version")
        ide.notification("Kept local version - no changes made")
        assertEquals(local, ide.file(path).readText())
    }
}
