/*
 * Runs three actions that write resources from the server into the project: documents under doc,
 * the workspace pom.xml, and the agent rule files. Each test performs the action, waits for it
 * through get(), expects its notification, and then reads the written files.
 */
package com.garrorio.intellij.plugins.icomposer.reload

import com.garrorio.intellij.plugins.icomposer.IdeFixture
import org.jetbrains.idea.maven.project.MavenProjectsManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Load Docs, Load POM and Init Agent Rules. */
class LoadResourcesActionsTest {
    @Test
    fun `Load Docs writes every listed document under doc`() = IdeFixture().use { ide ->
        ide.perform("IComposer.LoadDoc").get()
        ide.notification("Documentation loaded successfully")
        assertTrue(ide.file("doc/getting-started.md").readText().startsWith("# Getting started"))
        assertTrue(ide.file("doc/groovy-conventions.md").readText().startsWith("# Groovy conventions"))
    }

    @Test
    fun `Load POM replaces pom xml and asks Maven to reimport`() = IdeFixture().use { ide ->
        ide.file("pom.xml").writeText("<project/>")
        ide.perform("IComposer.LoadPom").get()
        ide.notification("POM file loaded successfully")
        // The reimport is requested after the action completes, so reimports is polled until it is
        // above zero.
        IdeFixture.poll(30, "Maven reimport") { MavenProjectsManager.getInstance(ide.project).reimports.takeIf { it > 0 } }
        val pom = ide.file("pom.xml").readText()
        // The match includes the newline and a four-space indent, so the element must sit on its
        // own line with that indent.
        assertTrue(pom.contains("\n    <artifactId>icomposer-workspace</artifactId>"), pom)
    }

    @Test
    fun `Init Agent Rules writes the rules to the three agent files`() = IdeFixture().use { ide ->
        ide.perform("IComposer.InitAgentRule").get()
        ide.notification("Init Agent Rule successfully.")
        val rules = ide.file("AGENTS.md").readText()
        assertTrue(rules.startsWith("# Agent rules"), rules)
        // CLAUDE.md at the root and the one under .claude must equal AGENTS.md exactly.
        assertEquals(rules, ide.file("CLAUDE.md").readText())
        assertEquals(rules, ide.file(".claude/CLAUDE.md").readText())
    }
}
