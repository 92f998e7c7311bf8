/*
 * Holds one commit's metadata as Gson reads it from JSON. Each SerializedName annotation maps a
 * capitalized payload key onto a camelCase property, and the stats field nests a CommitStats
 * object.
 */
package com.garrorio.intellij.plugins.icomposer.models

import com.google.gson.annotations.SerializedName

/**
 * All date fields keep the payload's text unparsed, so comparing or formatting them is left to the
 * caller.
 */
data class CommitInfo(
    @SerializedName("AuthorEmail") val authorEmail: String,
    @SerializedName("AuthorName") val authorName: String,
    @SerializedName("AuthoredDate") val authoredDate: String,
    @SerializedName("CommittedDate") val committedDate: String,
    @SerializedName("CommitterEmail") val committerEmail: String,
    @SerializedName("CommitterName") val committerName: String,
    @SerializedName("CreatedAt") val createdAt: String,
    @SerializedName("Id") val id: String,
    @SerializedName("Message") val message: String,
    @SerializedName("ParentIds") val parentIds: List<String>,
    @SerializedName("ProjectId") val projectId: Int,
    @SerializedName("ShortId") val shortId: String,
    @SerializedName("Stats") val stats: CommitStats,
    @SerializedName("Title") val title: String,
    @SerializedName("WebUrl") val webUrl: String
)
