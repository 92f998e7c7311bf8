/*
 * Holds one batch job entry read from JSON, with every field optional.
 */
package com.garrorio.intellij.plugins.icomposer.models

import com.google.gson.annotations.SerializedName

/**
 * Every parameter defaults to null, so Kotlin adds a no-arg constructor and any key missing from
 * the JSON stays null.
 */
data class BatchJobElementVO(
    @SerializedName("BatchName") val batchName: String? = null,
    @SerializedName("GroupId") val groupId: Long? = null,
    @SerializedName("Id") val id: Long? = null,
    @SerializedName("JobName") val jobName: String? = null,
    @SerializedName("ModuleId") val moduleId: Long? = null,
    @SerializedName("RecordUsage") val recordUsage: Int? = null,
    @SerializedName("Status") val status: Int? = null,
    @SerializedName("Version") val version: Int? = null
)
