package com.garrorio.intellij.plugins.icomposer.models

/**
 * All fields are non-nullable, so every value, Stats included, must be supplied.
 */
data class CommitInfo(
    val AuthorEmail: String,
    val AuthorName: String,
    val AuthoredDate: String,
    val CommittedDate: String,
    val CommitterEmail: String,
    val CommitterName: String,
    val CreatedAt: String,
    val Id: String,
    val Message: String,
    val ParentIds: List<String>,
    val ProjectId: Int,
    val ShortId: String,
    val Stats: CommitStats,
    val Title: String,
    val WebUrl: String
)
