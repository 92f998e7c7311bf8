/*
 * Pairs a numeric id with its text and an optional numeric filter.
 */
package com.garrorio.intellij.plugins.icomposer.models

data class CodeTableItem(
    val id: Long,
    val text: String,
    val filter: Long? = null
)
