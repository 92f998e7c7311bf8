package com.garrorio.intellij.plugins.icomposer.actions

import com.garrorio.intellij.plugins.icomposer.IdeFixture
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class UpdateTokensActionTest {
    @Test
    fun `Update Tokens writes both tokens to the cache file`() = IdeFixture().use { ide ->
        ide.perform("IComposer.UpdateTokens").get()
        ide.notification("MC token updated successfully")
        ide.notification("Test token updated successfully")
        val cache = ide.file(".garrorio/cache/garrorio-auth/cache.json").readText()
        assertTrue(cache.contains("developer"), cache)
    }

    @Test
    fun `a wrong password fails the MC token`() = IdeFixture(mapOf("MC Password:" to "wrong")).use { ide ->
        ide.perform("IComposer.UpdateTokens").get()
        ide.notification("Failed to update MC token")
        Unit
    }
}
