/*
 * Exercises Update Metadata. The action opens an Edit API Metadata dialog filled from the Test
 * server, the test changes the description in it, and OK must save that change to both the server
 * record and the local .metadata JSON. A second test checks that an API name unknown to the server
 * is reported.
 */
package com.garrorio.intellij.plugins.icomposer.push

import com.garrorio.intellij.plugins.icomposer.IdeFixture
import com.garrorio.intellij.plugins.icomposer.IdeFixture.Companion.all
import com.garrorio.intellij.plugins.icomposer.IdeFixture.Companion.onEdt
import com.garrorio.intellij.plugins.icomposer.IdeFixture.Companion.poll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.JComboBox
import javax.swing.JTextArea
import javax.swing.JTextField

class UpdateMetadataTest {
    @Test
    fun `Update Metadata fills the dialog from the Test server and OK saves the edited fields`() = IdeFixture().use { ide ->
        ide.reloadAllCode()
        ide.edit(API)
        ide.perform("IComposer.UpdateMetadata")
        val dialog = ide.dialog("Edit API Metadata")
        // The module-group combo box is editable, so its shown value is read from the combo's
        // editor text field.
        val moduleGroup = onEdt { all(dialog).filterIsInstance<JComboBox<*>>().first().editor.editorComponent as JTextField }
        // The dialog is filled on later events
        assertEquals("Policy-Policy Platform", poll(10, "the module-group") { onEdt { moduleGroup.text.takeIf { "Policy" in it } } })
        onEdt {
            // single fails unless exactly one text field starts with '/', which is the API path;
            // the dialog's one text area holds the description.
            assertEquals("/getPolicy", all(dialog).filterIsInstance<JTextField>().single { it.text.startsWith("/") }.text)
            all(dialog).filterIsInstance<JTextArea>().single().text = "Reads one policy"
        }
        ide.click(dialog, "OK")
        ide.notification("API metadata updated: getPolicy")
        // The new description must reach the server and also the local metadata file, which must
        // name the test environment.
        assertEquals("Reads one policy", record(ide.testUrl, "restful", "getPolicy")["Description"].asString)
        val metadata = ide.file(".metadata/api/getPolicy.metadata.json").readText()
        assertTrue(metadata.contains("\"Description\": \"Reads one policy\"") && metadata.contains("\"environment\": \"test\""), metadata)
    }

    @Test
    fun `an API the server does not know is reported`() = IdeFixture().use { ide ->
        ide.reloadAllCode()
        // The folder and file are made by hand, so the action sees an API named noSuch that the
        // seeded server does not have.
        ide.file("src/dev/Platform/PolicyPlatform/api/noSuch").mkdirs()
        ide.file("src/dev/Platform/PolicyPlatform/api/noSuch/noSuch.groovy").writeText("return 1\n")
        ide.edit("src/dev/Platform/PolicyPlatform/api/noSuch/noSuch.groovy")
        ide.perform("IComposer.UpdateMetadata")
        ide.notification("API 'noSuch' not found in server")
        // JUnit runs only test methods that return nothing, so the block ends with Unit.
        Unit
    }
}
