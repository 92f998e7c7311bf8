package com.garrorio.intellij.plugins.icomposer.models

data class CodeTableFuncScopeItem(
    val Code: Int,
    val Description: String,
    val Id: Int,
) {
    /**
     * Returns only Description, so any text built from this item omits Code and Id.
     */
    override fun toString(): String = Description
}
