package com.garrorio.intellij.plugins.icomposer.models

/**
 * ConditionFields defaults to an empty list, not null, when it is not given.
 */
data class CodeTableRequestTypeItem(
    val Code: Int,
    val ConditionFields: List<CodeTableConditionField> = emptyList(),
    val Description: String,
    val Id: Int,
) {
    override fun toString(): String = Description
}
