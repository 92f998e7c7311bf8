/*
 * Checks the work done on project startup. After a first token update, the test rewrites the token
 * cache so that the localhost profile is gone and the other profile holds a rejected token. It
 * then reopens the project, with both load-on-startup options on. It expects both tokens to be
 * fetched again, and pom.xml and AGENTS.md to appear.
 */
package com.garrorio.intellij.plugins.icomposer.startup

import com.garrorio.intellij.plugins.icomposer.IdeFixture
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class IComposerStartupActivityTest {
    @Test
    fun `startup refetches a refused and a missing token and loads the POM and agent rules`() =
        IdeFixture(mapOf("Load the POM on startup" to true, "Load the agent rules on startup" to true)).use { ide ->
            ide.perform("IComposer.UpdateTokens").get()
            ide.notification("Test token updated successfully")
            val cache = ide.file(".garrorio/cache/garrorio-auth/cache.json")
            fun profiles(): JsonObject = JsonParser.parseString(cache.readText()).asJsonObject.getAsJsonObject("profiles")
            val edited = profiles().apply {
                // Drops the profile whose key starts with localhost:, after which single()
                // requires exactly one profile to remain.
                remove(keySet().first { it.startsWith("localhost:") })
                getAsJsonObject(keySet().single()).addProperty("access_token", "refused")
            }
            // The rewritten cache holds only the profiles object, so any other top-level field of
            // the file is dropped.
            cache.writeText(JsonObject().apply { add("profiles", edited) }.toString())
            // pom.xml is absent here, so its presence later can only come from the startup after
            // the reopen.
            assertFalse(ide.file("pom.xml").exists())

            ide.reopen()
            ide.notification("MC token updated successfully")
            ide.notification("Test token updated successfully")
            // The files are written by startup work that finishes later, so the test polls for
            // both instead of checking once.
            IdeFixture.poll(30, "pom.xml and AGENTS.md") { true.takeIf { ide.file("pom.xml").isFile && ide.file("AGENTS.md").isFile } }
            val tokens = profiles().entrySet().map { (it.value as JsonObject)["access_token"].asString }
            // Two tokens, none of them "refused", means the removed profile was recreated and the
            // refused token replaced.
            assertTrue(tokens.size == 2 && "refused" !in tokens, tokens.toString())
        }
}
