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
        val model = "src/dev/BusinessRegion/ClaimRegion/model/ClaimModel/ClaimModel"
        assertTrue(ide.file("$model.json").readText().contains("claimNo"))
        assertTrue(ide.file("$model.groovy").readText().contains("class ClaimModel"))
        assertTrue(!ide.file("src/dev/Platform/PolicyPlatform/api").exists())
    }
}
