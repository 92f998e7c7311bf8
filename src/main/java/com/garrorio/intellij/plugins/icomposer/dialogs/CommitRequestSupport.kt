/*
 * Prepares and checks the hash and group data for a commit request item, and formats log lines
 * about it. resolveCommitHashes derives three MD5 values from a changed file, its optional
 * snapshot entry and the content to send. validatePreparedCommitItem then rechecks a built
 * SourceCodeItem against its content, using the same content hashing so both sides agree.
 * resolveGroupCode falls back to parsing the relative path, and the log builders shorten hashes
 * through shortHash.
 */
package com.garrorio.intellij.plugins.icomposer.dialogs

import com.garrorio.intellij.plugins.icomposer.models.ChangeType
import com.garrorio.intellij.plugins.icomposer.models.ChangedFile
import com.garrorio.intellij.plugins.icomposer.models.SourceCodeItem
import com.garrorio.intellij.plugins.icomposer.services.HashService
import com.garrorio.intellij.plugins.icomposer.utils.HashUtils
import java.io.File

internal object CommitRequestSupport {
    /**
     * outgoingContentMd5 is always set; the baseline and local hashes may be null when no source
     * supplies them.
     */
    internal data class ResolvedCommitHashes(
        val outgoingContentMd5: String,
        val baselineMd5BeforeUpdate: String?,
        val localFileMd5: String?
    )

    fun resolveCommitHashes(
        changedFile: ChangedFile,
        snapshotEntry: HashService.HashEntry?,
        outgoingContent: String?
    ): ResolvedCommitHashes {
        /**
         * A file flagged as not local gets no local hash. Otherwise the file on disk is hashed if
         * present, then the snapshot's local current hash is used, then the file's currentHash.
         */
        val localFileMd5 = if (changedFile.existsLocally) {
            val localFile = File(changedFile.absolutePath)
            when {
                localFile.exists() -> HashUtils.calculateMD5(localFile)
                // Reached when existsLocally is true but nothing is at the path on disk.
                snapshotEntry != null -> snapshotEntry.localCurrentHash ?: changedFile.currentHash
                else -> changedFile.currentHash
            }
        } else {
            null
        }

        /**
         * Baseline order is the server base hash, then the snapshot's local base hash, then the
         * file's own snapshot hash. With no snapshot entry, only the last applies.
         */
        val baselineMd5BeforeUpdate = snapshotEntry?.serverBaseHash
            ?: snapshotEntry?.localBaseHash
            ?: changedFile.snapshotHash

        return ResolvedCommitHashes(
            outgoingContentMd5 = calculateOutgoingContentMd5(outgoingContent),
            baselineMd5BeforeUpdate = baselineMd5BeforeUpdate,
            localFileMd5 = localFileMd5
        )
    }

    /**
     * Null content is hashed as empty content, so a hash string is always returned.
     */
    fun calculateOutgoingContentMd5(content: String?): String {
        return HashUtils.calculateMD5(content ?: "")
    }

    /**
     * A non-blank compile group code wins after trimming, so "  G1 " gives "G1". A null or blank
     * code falls back to the path.
     */
    fun resolveGroupCode(relativePath: String, compileGroupCode: String?): String? {
        return compileGroupCode?.trim()?.takeIf { it.isNotEmpty() } ?: parseGroupCodeFromPath(relativePath)
    }

    /**
     * Backslashes become slashes and empty segments are dropped, so doubled or leading separators
     * do not shift positions.
     */
    fun parseGroupCodeFromPath(relativePath: String): String? {
        val segments = relativePath.replace('\\', '/')
            .split('/')
            .filter { it.isNotBlank() }
        // Only the first "src" segment counts, and a path without one yields null.
        val srcIndex = segments.indexOf("src")
        if (srcIndex < 0) return null

        // A "bizasset" or "dev" segment right after src moves the group one place on. For
        // src/dev/app/G1/a.txt, index 0+2+1=3 gives G1. For src/app/G1/a.txt, index 2 gives G1.
        val typeOffset = if (segments.getOrNull(srcIndex + 1) in setOf("bizasset", "dev")) 1 else 0
        // Null when the path is too short to reach that index.
        return segments.getOrNull(srcIndex + 2 + typeOffset)?.takeIf { it.isNotBlank() }
    }

    /**
     * Returns null when the item passes. Otherwise it returns one message naming the file, group,
     * name and group code, followed by every issue found.
     */
    fun validatePreparedCommitItem(
        relativePath: String,
        icmpGroup: String,
        changeType: ChangeType,
        item: SourceCodeItem
    ): String? {
        val missingFields = mutableListOf<String>()
        val issues = mutableListOf<String>()

        if (item.name.isBlank()) missingFields += "Name"
        if (item.groupCode.isNullOrBlank()) missingFields += "GroupCode"
        if (item.md5Value.isNullOrBlank()) missingFields += "Md5Value"
        // Only modified items need a baseline hash.
        if (changeType == ChangeType.MODIFIED && item.md5ValueBeforeUpdate.isNullOrBlank()) {
            missingFields += "Md5ValueBeforeUpdate"
        }

        // The content check runs only when a hash is present, so a missing hash is reported once,
        // as a missing field.
        if (!item.md5Value.isNullOrBlank()) {
            val expectedMd5 = calculateOutgoingContentMd5(item.content)
            if (!HashUtils.compareHashes(item.md5Value, expectedMd5)) {
                issues += "Md5Value mismatch (provided=${item.md5Value.shortHash()}, expected=${expectedMd5.shortHash()})"
            }
        }

        // Any mismatch issue is listed before the missing-field issue.
        if (missingFields.isNotEmpty()) {
            issues += "missing ${missingFields.joinToString(", ")}"
        }

        if (issues.isEmpty()) {
            return null
        }

        return buildString {
            append("Commit request validation failed for ")
            append(relativePath)
            append(" (icmpGroup=")
            append(icmpGroup)
            append(", name=")
            append(item.name.ifBlank { "<blank>" })
            append(", groupCode=")
            append(item.groupCode ?: "<null>")
            append("): ")
            append(issues.joinToString(", "))
        }
    }

    fun buildOutgoingContentMismatchLog(
        relativePath: String,
        icmpGroup: String,
        item: SourceCodeItem,
        localFileMd5: String?,
        outgoingContentMd5: String
    ): String {
        return buildString {
            append("Local file MD5 differs from outgoing commit content MD5: ")
            append("relativePath=")
            append(relativePath)
            append(", icmpGroup=")
            append(icmpGroup)
            append(", Name=")
            append(item.name.ifBlank { "<blank>" })
            append(", GroupCode=")
            append(item.groupCode ?: "<null>")
            append(", localFileMd5=")
            append(localFileMd5.shortHash())
            append(", outgoingContentMd5=")
            append(outgoingContentMd5.shortHash())
        }
    }

    /**
     * Unlike the other messages, a blank name is printed as is, not as <blank>.
     */
    fun buildCommitItemLog(
        relativePath: String,
        icmpGroup: String,
        item: SourceCodeItem
    ): String {
        return buildString {
            append("Prepared commit item: ")
            append("relativePath=")
            append(relativePath)
            append(", icmpGroup=")
            append(icmpGroup)
            append(", Name=")
            append(item.name)
            append(", GroupCode=")
            append(item.groupCode ?: "<null>")
            append(", outgoingContentMd5=")
            append(item.md5Value.shortHash())
            append(", baselineMd5BeforeUpdate=")
            append(item.md5ValueBeforeUpdate.shortHash())
        }
    }

    /**
     * Keeps the first eight characters and appends "...", even when the string is shorter than
     * eight. Null prints as <null>.
     */
    private fun String?.shortHash(): String {
        return this?.take(8)?.plus("...") ?: "<null>"
    }
}
