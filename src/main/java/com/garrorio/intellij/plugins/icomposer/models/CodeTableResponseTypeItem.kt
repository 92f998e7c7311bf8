/*
 * Defines a fixed set of response types, each a numeric code with a description that serves as its
 * text form.
 */
package com.garrorio.intellij.plugins.icomposer.models

import com.google.gson.annotations.SerializedName

data class CodeTableResponseTypeItem(
    @SerializedName("Code") val code: Int,
    @SerializedName("Description") val description: String,
) {
    override fun toString(): String = description

    companion object {
        /**
         * Being a getter, it reads the constants on each access, after they are initialised,
         * although they are declared below it.
         */
        val allOptions: List<CodeTableResponseTypeItem>
            get() = listOf(NONE, MAP, LIST, OBJECT, CUSTOM)

        val NONE = CodeTableResponseTypeItem(code = 0, description = "None")
        val MAP = CodeTableResponseTypeItem(code = 1, description = "Map")
        val LIST = CodeTableResponseTypeItem(code = 2, description = "List")
        val OBJECT = CodeTableResponseTypeItem(code = 3, description = "Object")
        /**
         * The codes are not contiguous: CUSTOM uses 8, while the others run from 0 to 3.
         */
        val CUSTOM = CodeTableResponseTypeItem(code = 8, description = "Custom")
    }
}
