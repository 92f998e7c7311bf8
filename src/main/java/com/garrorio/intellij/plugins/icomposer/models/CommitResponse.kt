package com.garrorio.intellij.plugins.icomposer.models

/**
 * Holds one commit and its diff list; both fields are non-nullable.
 */
data class CommitResponse(
    val Commit: CommitInfo,
    val Diffs: List<DiffInfo>
)
