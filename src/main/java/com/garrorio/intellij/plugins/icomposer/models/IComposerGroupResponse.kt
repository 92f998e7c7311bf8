/*
 * Gson fills this group result from capitalized JSON keys.
 */
package com.garrorio.intellij.plugins.icomposer.models

import com.google.gson.annotations.SerializedName

/**
 * Only sourceCodeList is nullable, so callers must handle its absence.
 */
data class IComposerGroupResponse (
    @SerializedName("IcomposerGroup") val icomposerGroup: String,
    @SerializedName("SourceCodeList") val sourceCodeList: List<SourceCodeResponseItem>?,
    @SerializedName("Level") val level: String
)
