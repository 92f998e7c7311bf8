package com.garrorio.intellij.plugins.icomposer.models

/**
 * Description is optional and null when omitted. Code and both ids are required.
 */
data class CodeTableGroupItem(
    val Code: String,
    val Id: Long,
    val ModuleId: Long,
    val Description: String? = null,
)
