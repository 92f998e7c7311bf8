/*
 * Checks that Load Config reports success and writes into the project folder the documents under
 * DOC and, for each SDK under SDK, its swagger JSON and groovy sample files named after the SDK
 * and operation.
 */
package com.garrorio.intellij.plugins.icomposer.config

import com.garrorio.intellij.plugins.icomposer.IdeFixture
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LoadConfigActionTest {
    @Test
    fun `Load Config writes the documents and each SDK's swagger and samples`() = IdeFixture().use { ide ->
        ide.perform("IComposer.LoadConfig").get()
        ide.notification("Configuration loaded successfully")
        assertTrue(ide.file("DOC/getting-started.md").readText().startsWith("# Getting started"))
        assertTrue(ide.file("SDK/PolicySdkClient/PolicySdkClient_swagger.json").readText().contains("\"getPolicy\""))
        // The sample is compared whole, including its final newline, so the file must contain
        // exactly the served text.
        assertEquals("client.getPolicy([policyNo: 'P-001'])\n",
            ide.file("SDK/PolicySdkClient/PolicySdkClient_getPolicy_simpleSDK.groovy").readText())
    }
}
