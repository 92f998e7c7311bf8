/*
 * Holds one request type entry read from JSON, including the condition fields that belong to it.
 */
package com.garrorio.intellij.plugins.icomposer.models

import com.google.gson.annotations.SerializedName

data class CodeTableRequestTypeItem(
    @SerializedName("Code") val code: Int,
    @SerializedName("ConditionFields") val conditionFields: List<CodeTableConditionField> = emptyList(),
    @SerializedName("Description") val description: String,
    @SerializedName("Id") val id: Int,
) {
    override fun toString(): String = description
}
