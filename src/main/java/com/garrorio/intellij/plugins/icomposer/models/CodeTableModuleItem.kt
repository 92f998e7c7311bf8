package com.garrorio.intellij.plugins.icomposer.models

/**
 * Unlike the group item, Description here is required and non-null.
 */
data class CodeTableModuleItem(
    val Code: String,
    val Description: String,
    val Id: Long,
)
