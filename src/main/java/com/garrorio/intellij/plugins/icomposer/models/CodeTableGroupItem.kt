/*
 * Holds one group entry, mapped by Gson from the JSON keys Code, Id and ModuleId, plus an optional
 * Description.
 */
package com.garrorio.intellij.plugins.icomposer.models

import com.google.gson.annotations.SerializedName

data class CodeTableGroupItem(
    @SerializedName("Code") val code: String,
    @SerializedName("Id") val id: Long,
    @SerializedName("ModuleId") val moduleId: Long,
    @SerializedName("Description") val description: String? = null,
)
