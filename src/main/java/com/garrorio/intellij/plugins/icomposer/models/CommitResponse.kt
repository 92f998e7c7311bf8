/*
 * Pairs one CommitInfo with its DiffInfo list, read from the Commit and Diffs keys.
 */
package com.garrorio.intellij.plugins.icomposer.models

import com.google.gson.annotations.SerializedName

data class CommitResponse(
    @SerializedName("Commit") val commit: CommitInfo,
    @SerializedName("Diffs") val diffs: List<DiffInfo>
)
