/*
 * Gson maps one group configuration record onto these properties, reading each value from a
 * capitalized JSON key.
 */
package com.garrorio.intellij.plugins.icomposer.models

import com.google.gson.annotations.SerializedName

data class GroupConfigurationItem (
    val `@pk`: Long,
    @SerializedName("BusinessUUID") val businessUUID: String,
    @SerializedName("Code") val code: String,
    @SerializedName("GroupId") val groupId: Long,
    @SerializedName("Module") val module: ModuleInfo,
    @SerializedName("ModuleCode") val moduleCode: String,
    @SerializedName("Name") val name: String,
    @SerializedName("Path") val path: String,
    @SerializedName("RecordUsage") val recordUsage: Int,
    @SerializedName("ResourceType") val resourceType: ResourceType,
    @SerializedName("ResourceTypeCode") val resourceTypeCode: String,
    @SerializedName("ResourceTypeId") val resourceTypeId: Long
)
