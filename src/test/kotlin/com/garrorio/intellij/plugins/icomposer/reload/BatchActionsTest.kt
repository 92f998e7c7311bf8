/*
 * Tests the batch actions against the fixture's server. Load Batch writes each step of
 * DailyPolicyBatch into a numbered folder, with its Groovy code and a response.json. Save Batch
 * posts an edited step and rewrites that response. Save Batch depends on the response.json that
 * Load Batch writes; without it, it asks for a load first.
 */
package com.garrorio.intellij.plugins.icomposer.reload

import com.garrorio.intellij.plugins.icomposer.IdeFixture
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BatchActionsTest {
    /**
     * Step folders carry their order as a prefix: 1_ for readPolicies and 2_ for writeReport.
     */
    private val step = "src/dev/Platform/PolicyPlatform/batch/DailyPolicyBatch/1_readPolicies"

    @Test
    fun `Load Batch writes each step item with its response`() = IdeFixture().use { ide ->
        ide.perform("IComposer.LoadBatch").get()
        // The seed holds one batch with two step items, which gives the counts in the message.
        ide.notification("Loaded 1 batches, saved 2 files")
        assertEquals("return ['P-001', 'P-002']\n", ide.file("$step/readPolicies.groovy").readText())
        assertTrue(ide.file("$step/response.json").readText().contains("\"Id\": 3401"))
        assertTrue(ide.file("src/dev/Platform/PolicyPlatform/batch/DailyPolicyBatch/2_writeReport/writeReport.groovy").isFile)
    }

    @Test
    fun `Save Batch posts the edited step item and rewrites its response`() = IdeFixture().use { ide ->
        ide.perform("IComposer.LoadBatch").get()
        ide.notification("Loaded 1 batches")
        ide.edit("$step/readPolicies.groovy", "return ['P-003']\n")
        ide.perform("IComposer.SaveBatch").get()
        ide.notification("Batch step saved successfully: readPolicies")
        assertEquals("return ['P-003']\n", ide.file("$step/readPolicies.groovy").readText())
        val response = ide.file("$step/response.json").readText()
        // The new content and "Version": 2 in response.json show that the server saved a new
        // version of the step and the action wrote the reply back.
        assertTrue(response.contains("P-003") && response.contains("\"Version\": 2"), response)
    }

    @Test
    fun `Save Batch without response json asks to run Load Batch`() = IdeFixture().use { ide ->
        ide.file("$step/readPolicies.groovy").apply { parentFile.mkdirs() }.writeText("return []\n")
        ide.edit("$step/readPolicies.groovy")
        ide.perform("IComposer.SaveBatch").get()
        ide.notification("Please run 'Load Batch' first.")
        // JUnit runs only test methods that return nothing, so the block ends with Unit.
        Unit
    }
}
