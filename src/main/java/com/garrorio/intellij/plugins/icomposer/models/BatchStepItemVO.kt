package com.garrorio.intellij.plugins.icomposer.models

/**
 * Every field is nullable with a null default, so any subset may be supplied; SourceCode accepts a
 * value of any type.
 */
data class BatchStepItemVO(
    val BatchId: Long? = null,
    val ClassData: String? = null,
    val Content: String? = null,
    val FoundationDisabled: String? = null,
    val GroupId: Long? = null,
    val Id: Long? = null,
    val ImplementType: Int? = null,
    val ItemName: String? = null,
    val ItemType: Int? = null,
    val ModuleId: Long? = null,
    val RecordUsage: Int? = null,
    val SourceCode: Any? = null,
    val StaticCompile: String? = null,
    val Status: Int? = null,
    val StepId: Long? = null,
    val Version: Int? = null,
)
