package com.garrorio.intellij.plugins.icomposer.models

data class CodeTableResponseTypeItem(
    val Code: Int,
    val Description: String,
) {
    override fun toString(): String = Description

    companion object {
        /**
         * This is a getter so it reads the constants below after they exist. An initializer here
         * would run first and capture nulls.
         */
        val allOptions: List<CodeTableResponseTypeItem>
            get() = listOf(NONE, MAP, LIST, OBJECT, CUSTOM)

        val NONE = CodeTableResponseTypeItem(Code = 0, Description = "None")
        val MAP = CodeTableResponseTypeItem(Code = 1, Description = "Map")
        val LIST = CodeTableResponseTypeItem(Code = 2, Description = "List")
        val OBJECT = CodeTableResponseTypeItem(Code = 3, Description = "Object")
        /**
         * Code jumps from 3 to 8, so a Code is not an index into allOptions.
         */
        val CUSTOM = CodeTableResponseTypeItem(Code = 8, Description = "Custom")
    }
}
