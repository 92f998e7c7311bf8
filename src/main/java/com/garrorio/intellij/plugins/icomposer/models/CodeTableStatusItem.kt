package com.garrorio.intellij.plugins.icomposer.models

data class CodeTableStatusItem(
    val Code: Int,
    val Description: String,
    val Id: Int,
) {
    /**
     * Returns only Description. Equality still compares Code, Description and Id.
     */
    override fun toString(): String = Description
}
