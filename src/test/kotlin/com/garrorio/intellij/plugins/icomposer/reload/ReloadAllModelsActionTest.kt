/*
 * Tests Reload All Models, which writes only models: each model gets a JSON file and a Groovy file
 * in its folder, and no API folder is created. With the DEV URL at localhost:1, every level fails
 * and must be named in the error notification.
 */
package com.garrorio.intellij.plugins.icomposer.reload

import com.garrorio.intellij.plugins.icomposer.IdeFixture
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ReloadAllModelsActionTest {
    @Test
    fun `Reload All Models writes each model's json and groovy`() = IdeFixture().use { ide ->
        val done = ide.perform("IComposer.ReloadAllModels")
        ide.click(ide.dialog("Reload Models"), "OK")
        done.get()
        ide.notification("All models loaded successfully!")
        // ClaimModel sits under the BusinessRegion level, and its files share the model's name.
        val model = "src/dev/BusinessRegion/ClaimRegion/model/ClaimModel/ClaimModel"
        assertTrue(ide.file("$model.json").readText().contains("claimNo"))
        assertTrue(ide.file("$model.groovy").readText().contains("class ClaimModel"))
        // Only models are loaded, so the API folder must not appear.
        assertTrue(!ide.file("src/dev/Platform/PolicyPlatform/api").exists())
    }

    @Test
    fun `levels whose model list cannot be fetched are reported as errors`() {
        IdeFixture(mapOf("DEV URL:" to "http://localhost:1")).use { ide ->
            val done = ide.perform("IComposer.ReloadAllModels")
            ide.click(ide.dialog("Reload Models"), "OK")
            done.get()
            // Only the start of the message is fixed here; each of the four levels must appear
            // somewhere in its content, in any order.
            val errors = ide.notification("Completed with errors in Model: ").content
            listOf("Platform", "BusinessCore", "BusinessRegion", "Tenant").forEach { assertTrue(errors.contains(it), errors) }
        }
    }
}
