/*
 * Holds one status entry, mapped by Gson from the JSON keys Code, Description and Id.
 */
package com.garrorio.intellij.plugins.icomposer.models

import com.google.gson.annotations.SerializedName

data class CodeTableStatusItem(
    @SerializedName("Code") val code: Int,
    @SerializedName("Description") val description: String,
    @SerializedName("Id") val id: Int,
) {
    /**
     * Its text form is only the description.
     */
    override fun toString(): String = description
}
