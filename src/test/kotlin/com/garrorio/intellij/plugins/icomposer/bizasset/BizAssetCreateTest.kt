/*
 * Checks, in BIZASSET mode, that an API and a service function created through their dialogs can
 * be loaded back from the branch. Each action is started and waited on, its dialog is found by
 * title, filled on the EDT and confirmed with OK, and the test then waits for the success
 * notification. Only after both creations does Load From BizAsset run, and the test asserts that
 * each new asset is written as a groovy file under src/bizasset. The settings map is applied over
 * the fixture defaults, which supply the MC and DEV logins.
 */
package com.garrorio.intellij.plugins.icomposer.bizasset

import com.garrorio.intellij.plugins.icomposer.IdeFixture
import com.garrorio.intellij.plugins.icomposer.IdeFixture.Companion.all
import com.garrorio.intellij.plugins.icomposer.IdeFixture.Companion.onEdt
import com.garrorio.intellij.plugins.icomposer.IdeFixture.Companion.poll
import com.garrorio.intellij.plugins.icomposer.IdeFixture.Companion.setField
import com.garrorio.intellij.plugins.icomposer.settings.CodeSource
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.JComboBox
import javax.swing.JDialog
import javax.swing.JLabel

class BizAssetCreateTest {
    /**
     * Switches the code source to the branch and names the repository and branch that every
     * multi-branch call in this test uses.
     */
    private val biz = mapOf(
        "Code Source:" to CodeSource.BIZASSET, "Git Address:" to "https://git.example.com/demo/icomposer-assets.git",
        "Branch Name:" to "main"
    )

    /** Selects the item of the combo box after [label] whose text is [text], once it is offered. */
    private fun choose(dialog: JDialog, label: String, text: String) = poll(30, "'$text' in $label") {
        // The lookup runs on the EDT because it reads and sets Swing state. A null from
        // firstOrNull makes poll retry every 100 ms until 30 seconds pass, so items added after
        // the dialog opens are still found.
        onEdt {
            val parts = all(dialog)
            // The combo box is taken to be the component right after the label in depth-first
            // order. A missing label gives index 0, which is the dialog itself, and the cast then
            // throws, ending the poll at once instead of retrying.
            val combo = parts[parts.indexOfFirst { it is JLabel && it.text == label } + 1] as JComboBox<*>
            (0 until combo.itemCount).map { combo.getItemAt(it) }.firstOrNull { it.toString() == text }?.also { combo.selectedItem = it }
        }
    }

    @Test
    fun `Add API and Add Service Function put the new assets in the branch, and Load From BizAsset brings them`() =
        IdeFixture(biz).use { ide ->
            ide.perform("IComposer.AddApi").get()
            val api = ide.dialog("Add New API")
            onEdt { setField(api.contentPane, "Restful Name:", "quoteApi") }
            // The two module-groups differ, so the new assets land in different level folders: the
            // first assert expects Platform/PolicyPlatform and the second expects
            // BusinessCore/PolicyCore.
            choose(api, "Module-Group:", "Policy-Policy Platform")
            ide.click(api, "OK")
            ide.notification("API 'quoteApi' created successfully!")
            ide.perform("IComposer.AddService").get()
            val function = ide.dialog("Add New Service Function")
            onEdt { setField(function.contentPane, "Function Name:", "rateHelper") }
            choose(function, "Module-Group:", "Policy-Policy Core")
            ide.click(function, "OK")
            ide.notification("Service Function 'rateHelper' created successfully!")

            // Creating an asset writes nothing under src/bizasset. The files asserted below appear
            // only once this reload from the branch has finished.
            ide.perform("IComposer.LoadFromBizAsset").get()
            ide.notification("All code reloaded successfully from multi-branch")
            assertTrue(ide.file("src/bizasset/Platform/PolicyPlatform/api/quoteApi/quoteApi.groovy").isFile)
            assertTrue(ide.file("src/bizasset/BusinessCore/PolicyCore/function/rateHelper/rateHelper.groovy").isFile)
        }
}
