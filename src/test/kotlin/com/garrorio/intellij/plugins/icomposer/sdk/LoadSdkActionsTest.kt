/*
 * Tests the SDK actions. Load All SDK Clients writes a catalogue and one swagger file per client
 * under sdk. Load Current SDK Sample writes sample code for each method of the client whose folder
 * holds the open file. Because that folder chooses the client, a file outside an SDK folder is
 * refused.
 */
package com.garrorio.intellij.plugins.icomposer.sdk

import com.garrorio.intellij.plugins.icomposer.IdeFixture
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Load All SDK Clients and Load Current SDK Sample. */
class LoadSdkActionsTest {
    @Test
    fun `Load All SDK Clients writes the catalogue and each SDK's swagger`() = IdeFixture().use { ide ->
        ide.perform("IComposer.LoadAllSdkClient").get()
        ide.notification("Sdk loaded successfully")
        // The catalogue must name PolicySdkClient, and that client's swagger must list
        // createPolicy.
        assertTrue(ide.file("sdk/allGarroRioSdk.json").readText().contains("\"PolicySdkClient\""))
        assertTrue(ide.file("sdk/PolicySdkClient/PolicySdkClient_swagger.json").readText().contains("\"createPolicy\""))
    }

    @Test
    fun `Load Current SDK Sample writes both samples of every method beside the open file`() = IdeFixture().use { ide ->
        ide.file("sdk/PolicySdkClient/notes.txt").apply { parentFile.mkdirs() }.writeText("")
        ide.edit("sdk/PolicySdkClient/notes.txt")
        ide.perform("IComposer.LoadCurrentSdkSample").get()
        ide.notification("Load Current Sdk Sample Code by Client Successfully")
        // Each method gets a full sample that builds the client and a simple sample named
        // <client>_<method>_simpleSDK.groovy; the simple sample of createPolicy is checked
        // exactly.
        for (method in listOf("getPolicy", "createPolicy")) {
            assertTrue(ide.file("sdk/PolicySdkClient/PolicySdkClient_${method}_fullSDK.groovy").readText().contains("new PolicySdkClient()"))
        }
        assertEquals("client.createPolicy([productCode: 'AUTO'])\n",
            ide.file("sdk/PolicySdkClient/PolicySdkClient_createPolicy_simpleSDK.groovy").readText())
    }

    @Test
    fun `Load Current SDK Sample refuses a file outside an SDK folder`() = IdeFixture().use { ide ->
        ide.file("api/Hello.groovy").apply { parentFile.mkdirs() }.writeText("")
        ide.edit("api/Hello.groovy")
        ide.perform("IComposer.LoadCurrentSdkSample").get()
        ide.notification("The current folder does not contain 'Sdk'")
        // JUnit runs only test methods that return nothing, so the block ends with Unit.
        Unit
    }
}
