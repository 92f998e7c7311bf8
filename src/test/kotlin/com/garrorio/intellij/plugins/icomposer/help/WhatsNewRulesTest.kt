/*
 * Checks the pure rules behind What's New: reading a Markdown changelog into releases, ordering
 * version strings, and choosing and summarising the releases an update notice covers. Each test
 * gives literal input to `WhatsNewContent` and compares the result with expected lists or HTML.
 * The `release` helper keeps those expected values short.
 */
package com.garrorio.intellij.plugins.icomposer.help

import com.garrorio.intellij.plugins.icomposer.whatsnew.WhatsNewContent
import com.garrorio.intellij.plugins.icomposer.whatsnew.WhatsNewRelease
import com.garrorio.intellij.plugins.icomposer.whatsnew.WhatsNewSection
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class WhatsNewRulesTest {
    /**
     * Builds an undated release with one "Added" section, the shape `parse` yields for a release
     * like 1.0.0-beta.2 below.
     */
    private fun release(version: String, vararg items: String) = WhatsNewRelease(version, null, listOf(WhatsNewSection("Added", items.toList())))

    @Test
    fun `the changelog keeps released sections that have items, groups loose bullets and joins wrapped lines`() {
        // Expected outcome: the preamble and `[Unreleased]` are dropped, and so is 1.1.0, whose
        // only section has no items. The empty "Removed" section is dropped too. The bullet before
        // any `###` heading goes into a "Changes" section, and the indented line is joined to its
        // bullet with one space.
        val changelog = """
            # Changelog
            - a preamble bullet

            ## [Unreleased]
            ### Added
            - draft

            ## [1.2.0] - 2027-01-05
            - loose bullet
            ### Fixed
            * star bullet
              wrapped onto a second line
            ### Removed

            ## [1.1.0]
            ### Empty

            ## [1.0.0-beta.2]
            ### Added
            - beta
        """.trimIndent()
        assertEquals(
            listOf(
                WhatsNewRelease("1.2.0", "2027-01-05", listOf(
                    WhatsNewSection("Changes", listOf("loose bullet")),
                    WhatsNewSection("Fixed", listOf("star bullet wrapped onto a second line"))
                )),
                release("1.0.0-beta.2", "beta")
            ),
            WhatsNewContent.parse(changelog)
        )
    }

    @Test
    fun `versions order as semantic versions, a pre-release below its release`() {
        // The list is strictly ascending, so each adjacent pair is checked both ways. It covers
        // numeric pre-release parts compared as numbers (beta.2 below beta.10), an alphanumeric
        // part above a numeric one (alpha.1 below alpha.beta), and "1.2" above "1.0.10".
        val ascending = listOf("0.9.0", "v1.0.0-alpha", "1.0.0-alpha.1", "1.0.0-alpha.beta", "1.0.0-beta.2", "1.0.0-beta.10",
            "1.0.0-rc.1", "1.0.0", "1.0.10", "1.2")
        ascending.zipWithNext().forEach { (lower, higher) ->
            assertTrue(WhatsNewContent.compareVersions(lower, higher) < 0 && WhatsNewContent.compareVersions(higher, lower) > 0, "$lower < $higher")
        }
        // A leading "v" is ignored, and a missing patch number equals 0.
        assertEquals(0, WhatsNewContent.compareVersions("v1.2", "1.2.0"))
    }

    @Test
    fun `an update summarises the releases after the last one read, up to the current one, in five escaped items`() {
        val changelog = listOf(release("1.3.0-beta.1", "next"), release("1.2.0", "c1", "c2 <b> & co"), release("1.1.0", "d1", "d2", "d3", "d4"),
            release("1.0.0", "read"))
        // The last read version, 1.0.0, is excluded, and so is 1.3.0-beta.1, which ranks above the
        // current 1.2.0.
        val selected = WhatsNewContent.selectReleases(changelog, "1.2.0", "1.0.0", fallbackToCurrentOnly = false)
        assertEquals(listOf("1.2.0", "1.1.0"), selected.map { it.version })
        val items = WhatsNewContent.buildSummaryItems(selected)
        // Only five items are kept, so d4 is cut. Each item is prefixed with its version, and the
        // text stays raw until rendering.
        assertEquals(listOf("1.2.0: c1", "1.2.0: c2 <b> & co", "1.1.0: d1", "1.1.0: d2", "1.1.0: d3"), items)
        val html = WhatsNewContent.renderSummaryHtml(items, "1.0.0")
        assertTrue(html.contains("<li>1.2.0: c2 &lt;b&gt; &amp; co</li>") && html.contains("Highlights since 1.0.0"), html)

        // With no last read version, the fallback yields the single newest release here. Without
        // the fallback, nothing is selected.
        assertEquals(listOf("1.3.0-beta.1"), WhatsNewContent.selectReleases(changelog, "2.0.0", null, fallbackToCurrentOnly = true).map { it.version })
        assertEquals(listOf<WhatsNewRelease>(), WhatsNewContent.selectReleases(changelog, "2.0.0", null, fallbackToCurrentOnly = false))
    }
}
