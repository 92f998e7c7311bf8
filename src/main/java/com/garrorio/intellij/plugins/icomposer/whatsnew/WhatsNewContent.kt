/*
 * Parses a Markdown changelog into releases made of titled sections of bullet items, picks the
 * releases a user has not yet seen, and renders them as HTML. `parse` walks the lines once,
 * holding the current release, section and items in local state that is flushed whenever a new
 * header starts. `selectReleases` filters the parsed list using the ordering of the private
 * `SemanticVersion` type. `buildSummaryItems` feeds `renderSummaryHtml` for a short list, while
 * `renderFullHtml` shows every release, and every piece of changelog text is XML-escaped before it
 * enters the HTML.
 */
package com.garrorio.intellij.plugins.icomposer.whatsnew

import com.intellij.openapi.util.text.StringUtil

object WhatsNewContent {
    /**
     * Group 1 is the bracketed version and the optional group 2 is whatever follows " - ", which
     * is kept as the release date.
     */
    private val releaseHeader = Regex("^## \\[(.+?)](?:\\s*-\\s*(.+))?$")
    private val sectionHeader = Regex("^###\\s+(.+)$")
    /**
     * Matched against the trimmed line, so indented bullets count as new items too.
     */
    private val bulletLine = Regex("^[-*]\\s+(.+)$")

    fun parse(markdown: String): List<WhatsNewRelease> {
        val releases = mutableListOf<WhatsNewRelease>()
        var currentVersion: String? = null
        var currentDate: String? = null
        val currentSections = mutableListOf<WhatsNewSection>()
        var currentSectionTitle: String? = null
        val currentItems = mutableListOf<String>()

        // A section that has a title but no items is never emitted; the title stays set until the
        // next section header replaces it.
        fun flushSection() {
            val sectionTitle = currentSectionTitle ?: return
            if (currentItems.isEmpty()) return
            currentSections.add(WhatsNewSection(sectionTitle, currentItems.toList()))
            currentItems.clear()
        }

        // Releases named "Unreleased" in any case, and releases whose sections all came out empty,
        // are dropped, but the state is reset either way so nothing leaks into the next release.
        fun flushRelease() {
            val version = currentVersion ?: return
            flushSection()
            if (!version.equals("Unreleased", ignoreCase = true) && currentSections.isNotEmpty()) {
                releases += WhatsNewRelease(version, currentDate, currentSections.toList())
            }
            currentSections.clear()
            currentVersion = null
            currentDate = null
            currentSectionTitle = null
            currentItems.clear()
        }

        // The checks run in a fixed order: release header, then skipping of preamble, then section
        // header, then bullet, then continuation line.
        markdown.lineSequence().forEach { rawLine ->
            val line = rawLine.trimEnd()
            val releaseMatch = releaseHeader.matchEntire(line)
            if (releaseMatch != null) {
                flushRelease()
                currentVersion = releaseMatch.groupValues[1].trim()
                // An optional group that did not take part in the match yields "", so a header
                // with no " - " part gets a null date.
                currentDate = releaseMatch.groupValues.getOrNull(2)?.takeIf { it.isNotBlank() }?.trim()
                return@forEach
            }

            // Text before the first release header, such as a title or intro, is ignored.
            if (currentVersion == null) {
                return@forEach
            }

            val sectionMatch = sectionHeader.matchEntire(line)
            if (sectionMatch != null) {
                flushSection()
                currentSectionTitle = sectionMatch.groupValues[1].trim()
                return@forEach
            }

            val itemMatch = bulletLine.matchEntire(line.trim())
            if (itemMatch != null) {
                if (currentSectionTitle == null) {
                    // Bullets placed before any "###" header are collected under a default
                    // "Changes" section.
                    currentSectionTitle = "Changes"
                }
                currentItems.add(itemMatch.groupValues[1].trim())
                return@forEach
            }

            // Indented non-bullet lines continue the previous item.
            if (line.isNotBlank() && currentItems.isNotEmpty() && (rawLine.startsWith(" ") || rawLine.startsWith("\t"))) {
                // Blank lines do not close an item, so an indented line after a blank one still
                // joins the last item; "- Fix" followed by "  crash" gives "Fix crash".
                val lastIndex = currentItems.lastIndex
                currentItems[lastIndex] = currentItems[lastIndex] + " " + line.trim()
            }
        }

        // Without this final flush the last release in the file would be lost.
        flushRelease()
        return releases
    }

    /**
     * Keeps releases at or below the current version and above the last read one, in input order;
     * with releases 1.3.0, 1.2.0, 1.1.0, current 1.2.0 and last read 1.1.0 the result is [1.2.0],
     * and with no last read it is [1.2.0, 1.1.0].
     */
    fun selectReleases(
        releases: List<WhatsNewRelease>,
        currentVersion: String,
        lastReadVersion: String?,
        fallbackToCurrentOnly: Boolean,
    ): List<WhatsNewRelease> {
        // The current version must match a release string exactly; if none matches, the fallback
        // returns the first release in the changelog rather than nothing.
        val currentRelease = releases.firstOrNull { it.version == currentVersion } ?: run {
            if (!fallbackToCurrentOnly || releases.isEmpty()) {
                return emptyList()
            }
            return listOf(releases.first())
        }

        val selected = releases.filter { release ->
            compareVersions(release.version, currentVersion) <= 0 &&
                (lastReadVersion.isNullOrBlank() || compareVersions(release.version, lastReadVersion) > 0)
        }

        return when {
            selected.isNotEmpty() -> selected
            // When nothing qualifies, for instance when the last read version equals the current
            // one, the fallback shows the current release alone.
            fallbackToCurrentOnly -> listOf(currentRelease)
            else -> emptyList()
        }
    }

    fun buildSummaryItems(releases: List<WhatsNewRelease>, maxItems: Int = 5): List<String> {
        // Items are prefixed with their version only when they come from more than one version,
        // e.g. "1.2.0: Fix crash".
        val includeVersionPrefix = releases.map { it.version }.distinct().size > 1
        // The sequence is lazy, so flattening stops once `maxItems` items are collected; a
        // `maxItems` of 0 gives an empty list, which `renderSummaryHtml` turns into its no-changes
        // message.
        return releases.asSequence()
            .flatMap { release ->
                release.sections.asSequence().flatMap { section ->
                    section.items.asSequence().map { item ->
                        if (includeVersionPrefix) {
                            "${release.version}: $item"
                        } else {
                            item
                        }
                    }
                }
            }
            .take(maxItems)
            .toList()
    }

    fun renderSummaryHtml(summaryItems: List<String>, previousVersion: String?): String {
        if (summaryItems.isEmpty()) {
            return "<html><body>No changes available.</body></html>"
        }

        val heading = if (previousVersion.isNullOrBlank()) {
            "Highlights in this version"
        } else {
            "Highlights since $previousVersion"
        }

        return buildString {
            append("<html><body>")
            // The heading is escaped because it may contain a version taken from outside input.
            append("<p><b>").append(heading.escape()).append("</b></p>")
            append("<ul>")
            summaryItems.forEach { item ->
                append("<li>").append(item.escape()).append("</li>")
            }
            append("</ul>")
            append("</body></html>")
        }
    }

    fun renderFullHtml(releases: List<WhatsNewRelease>): String {
        if (releases.isEmpty()) {
            return "<html><body><p>No changelog is available for this version.</p></body></html>"
        }

        return buildString {
            append("<html><body style='font-family: sans-serif;'>")
            releases.forEach { release ->
                append("<div style='margin-bottom: 16px;'>")
                append("<h2 style='margin-bottom: 6px;'>").append(release.version.escape())
                // The date span is added only for a non-blank date.
                if (!release.date.isNullOrBlank()) {
                    append(" <span style='font-size: 12px; color: #666;'>(")
                    append(release.date.escape())
                    append(")</span>")
                }
                append("</h2>")
                release.sections.forEach { section ->
                    append("<h3 style='margin-bottom: 4px;'>").append(section.title.escape()).append("</h3>")
                    append("<ul>")
                    section.items.forEach { item ->
                        append("<li>").append(item.escape()).append("</li>")
                    }
                    append("</ul>")
                }
                append("</div>")
            }
            append("</body></html>")
        }
    }

    /**
     * Parsing is lenient: missing or non-numeric parts become 0, so "1.2" equals "1.2.0" and
     * "Unreleased" counts as 0.0.0.
     */
    fun compareVersions(left: String, right: String): Int {
        return SemanticVersion.parse(left).compareTo(SemanticVersion.parse(right))
    }

    private fun String.escape(): String {
        return StringUtil.escapeXmlEntities(this)
    }

    private data class SemanticVersion(
        val major: Int,
        val minor: Int,
        val patch: Int,
        val preRelease: List<Identifier>,
        val original: String,
    ) : Comparable<SemanticVersion> {
        /**
         * The numeric parts decide first; then a plain release ranks above any pre-release, so
         * "1.0.0-rc.1" < "1.0.0", and then identifiers are compared pairwise.
         */
        override fun compareTo(other: SemanticVersion): Int {
            major.comparePart(other.major)?.let { return it }
            minor.comparePart(other.minor)?.let { return it }
            patch.comparePart(other.patch)?.let { return it }

            if (preRelease.isEmpty() && other.preRelease.isEmpty()) return 0
            if (preRelease.isEmpty()) return 1
            if (other.preRelease.isEmpty()) return -1

            val maxSize = maxOf(preRelease.size, other.preRelease.size)
            for (index in 0 until maxSize) {
                // A list that runs out first ranks lower: "1.0.0-alpha" < "1.0.0-alpha.1".
                val left = preRelease.getOrNull(index) ?: return -1
                val right = other.preRelease.getOrNull(index) ?: return 1
                left.compareTo(right)?.let { return it }
            }

            // This is reached only when all identifiers tie, e.g. "1.0.0-01" versus "1.0.0-1",
            // where both parse as 1; the normalized strings then break the tie.
            return original.compareTo(other.original)
        }

        companion object {
            fun parse(raw: String): SemanticVersion {
                // Only a lowercase "v" prefix is removed, and the split happens at the first
                // hyphen, so "1.0.0-rc-1" has the single pre-release identifier "rc-1".
                val normalized = raw.trim().removePrefix("v")
                val main = normalized.split("-", limit = 2)
                val numbers = main[0].split(".")
                val preRelease = main.getOrNull(1)?.split(".")
                    ?.filter { it.isNotBlank() }
                    ?.map(Identifier::parse)
                    ?: emptyList()
                return SemanticVersion(
                    major = numbers.getOrNull(0)?.toIntOrNull() ?: 0,
                    minor = numbers.getOrNull(1)?.toIntOrNull() ?: 0,
                    patch = numbers.getOrNull(2)?.toIntOrNull() ?: 0,
                    preRelease = preRelease,
                    original = normalized,
                )
            }
        }
    }

    private data class Identifier(
        val number: Int?,
        val text: String,
    ) {
        // Returns null when both identifiers are equal.
        fun compareTo(other: Identifier): Int? {
            // Numeric identifiers rank below text ones and compare by value, so 2 < 10; text
            // identifiers compare lexically.
            return when {
                number != null && other.number != null -> number.comparePart(other.number)
                number != null -> -1
                other.number != null -> 1
                text == other.text -> null
                else -> text.compareTo(other.text)
            }
        }

        companion object {
            fun parse(raw: String): Identifier {
                // Digit strings too large for Int do not parse as a number and are therefore
                // compared as text.
                return Identifier(raw.toIntOrNull(), raw)
            }
        }
    }

    /**
     * Returning null on equality lets callers chain comparisons with `?.let { return it }` and
     * move on to the next part.
     */
    private fun Int.comparePart(other: Int): Int? {
        return when {
            this < other -> -1
            this > other -> 1
            else -> null
        }
    }
}
