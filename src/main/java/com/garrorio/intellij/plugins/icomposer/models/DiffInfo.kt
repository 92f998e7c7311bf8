/*
 * Holds one file's diff for Gson to fill from JSON: the diff text, old and new paths, deleted, new
 * and renamed flags, and two mode strings.
 */
package com.garrorio.intellij.plugins.icomposer.models

import com.google.gson.annotations.SerializedName

data class DiffInfo(
    @SerializedName("DeletedFile") val deletedFile: Boolean,
    @SerializedName("Diff") val diff: String,
    @SerializedName("NewFile") val newFile: Boolean,
    @SerializedName("NewPath") val newPath: String,
    @SerializedName("OldPath") val oldPath: String,
    @SerializedName("RenamedFile") val renamedFile: Boolean,
    val a_mode: String,
    val b_mode: String
)
