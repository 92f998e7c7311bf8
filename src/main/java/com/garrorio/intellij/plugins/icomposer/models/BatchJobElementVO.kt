package com.garrorio.intellij.plugins.icomposer.models

/**
 * Every field defaults to null, so a partially filled record still constructs.
 */
data class BatchJobElementVO(
    val BatchName: String? = null,
    val GroupId: Long? = null,
    val Id: Long? = null,
    val JobName: String? = null,
    val ModuleId: Long? = null,
    val RecordUsage: Int? = null,
    val Status: Int? = null,
    val Version: Int? = null
)
