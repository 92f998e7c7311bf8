package com.garrorio.intellij.plugins.icomposer.models

/**
 * Counts are plain Ints; nothing here enforces Total equals Additions plus Deletions.
 */
data class CommitStats(
    val Additions: Int,
    val Deletions: Int,
    val Total: Int
)
