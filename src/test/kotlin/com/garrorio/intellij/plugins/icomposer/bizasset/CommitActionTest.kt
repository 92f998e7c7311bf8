/*
 * Drives the Commit action against the branch. Each test first loads the branch, then appends text
 * to loaded groovy files so that they differ, then opens the Commit Changes dialog. The tests
 * check three things: a commit is refused without a selection or a message, a compile error keeps
 * the dialog open, and the compile and commit run after the button handler returns. Notifications
 * are matched by substring, so each expected text may be only the start of a longer message.
 */
package com.garrorio.intellij.plugins.icomposer.bizasset

import com.garrorio.intellij.plugins.icomposer.IdeFixture
import com.garrorio.intellij.plugins.icomposer.settings.CodeSource
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.JDialog
import javax.swing.JTextArea

class CommitActionTest {
    private val biz = mapOf(
        "Code Source:" to CodeSource.BIZASSET, "Git Address:" to "https://git.example.com/demo/icomposer-assets.git",
        "Branch Name:" to "main"
    )
    /**
     * One API and one function written by the branch load. Committing both gives the plural
     * "Commits:" message checked in the first test, while committing the function alone gives
     * "Commit:".
     */
    private val api = "src/bizasset/Platform/PolicyPlatform/api/getPolicy/getPolicy.groovy"
    private val function = "src/bizasset/BusinessCore/PolicyCore/function/calcPremium/calcPremium.groovy"

    /** Loads the branch, appends each text to its file and opens the Commit dialog. */
    private fun openCommit(ide: IdeFixture, vararg tails: Pair<String, String>): JDialog {
        ide.perform("IComposer.LoadFromBizAsset").get()
        ide.notification("All code reloaded successfully from multi-branch")
        // The files are changed on disk after the load, and this is what makes them appear in the
        // dialog as files to commit.
        tails.forEach { (path, tail) -> ide.file(path).appendText(tail) }
        ide.perform("IComposer.Commit").get()
        return ide.dialog("Commit Changes")
    }

    /**
     * The first text area in the dialog is taken as the commit message field.
     */
    private fun message(dialog: JDialog, text: String) =
        IdeFixture.onEdt { IdeFixture.all(dialog).filterIsInstance<JTextArea>().first().text = text }

    @Test
    fun `Commit refuses no selection and no message, then commits each group and lists nothing more`() =
        IdeFixture(biz).use { ide ->
            val dialog = openCommit(ide, api to "// reviewed\n", function to "// tuned\n")
            // The order matters: with nothing selected, the selection error must come first. After
            // Select All, the missing message is the next refusal.
            ide.click(dialog, "Deselect All")
            ide.click(dialog, "Commit")
            ide.notification("No files selected for commit.")
            ide.click(dialog, "Select All")
            ide.click(dialog, "Commit")
            ide.notification("Please enter a commit message.")
            // A refused commit leaves the dialog open so that the input can be corrected.
            assertTrue(dialog.isShowing)
            message(dialog, "Review premium and policy")
            ide.click(dialog, "Commit")
            // The expected text stops at "groovy-", so the check passes whichever of the two
            // groups is named first.
            ide.notification("Successfully compiled and committed 2 files. Commits: groovy-")
            IdeFixture.poll(30, "the dialog to close") { (!dialog.isShowing).takeIf { it } }
            // Once committed, the same files no longer count as changed, so a second Commit finds
            // nothing to offer.
            ide.perform("IComposer.Commit").get()
            ide.notification("No committable files detected")
            // Ends the block with Unit so the test method returns void; JUnit Jupiter does not run
            // a test method that returns a value.
            Unit
        }

    @Test
    fun `a file that does not compile shows the compile error and keeps the dialog open`() = IdeFixture(biz).use { ide ->
        val dialog = openCommit(ide, api to "def broken( {\n")
        message(dialog, "Broken")
        ide.click(dialog, "Commit")
        ide.notification("Compile Error (groovy-")
        assertTrue(dialog.isShowing)
        // Cancel closes the open dialog before the fixture closes the project.
        ide.click(dialog, "Cancel")
    }

    @Test
    fun `Commit compiles and commits off the UI thread, then closes the dialog`() = IdeFixture(biz).use { ide ->
        val dialog = openCommit(ide, function to "// tuned\n")
        message(dialog, "Tune premium")
        ide.click(dialog, "Commit")
        // Checked as soon as click returns, and click waits for doClick on the EDT. Finding no
        // success message yet shows that the compile and commit go on after the handler returns.
        assertFalse(ide.window.notifications.any { it.content.contains("Successfully compiled") })
        // A single file in one group yields the singular "Commit:" form.
        ide.notification("Successfully compiled and committed 1 files. Commit: groovy-function")
        IdeFixture.poll(30, "the dialog to close") { (!dialog.isShowing).takeIf { it } }
        Unit
    }
}
