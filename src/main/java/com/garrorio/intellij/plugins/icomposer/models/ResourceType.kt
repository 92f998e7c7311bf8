package com.garrorio.intellij.plugins.icomposer.models

import com.google.gson.annotations.SerializedName

/**
 * Object (resource type) data
 */
data class ResourceType(
    val `@pk`: Long,
    @SerializedName("BusinessUUID") val businessUUID: String,
    @SerializedName("Code") val code: String,
    @SerializedName("Description") val description: String,
    @SerializedName("Name") val name: String,
    @SerializedName("RecordUsage") val recordUsage: Int,
    @SerializedName("ResourceTypeId") val resourceTypeId: Long
)
