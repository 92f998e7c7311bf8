/*
 * Holds one module entry, mapped by Gson from the JSON keys Code, Description and Id.
 */
package com.garrorio.intellij.plugins.icomposer.models

import com.google.gson.annotations.SerializedName

data class CodeTableModuleItem(
    @SerializedName("Code") val code: String,
    @SerializedName("Description") val description: String,
    @SerializedName("Id") val id: Long,
)
