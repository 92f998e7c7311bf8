/*
 * Change counts for a commit, read by Gson from the Additions, Deletions and Total keys.
 */
package com.garrorio.intellij.plugins.icomposer.models

import com.google.gson.annotations.SerializedName

data class CommitStats(
    @SerializedName("Additions") val additions: Int,
    @SerializedName("Deletions") val deletions: Int,
    @SerializedName("Total") val total: Int
)
