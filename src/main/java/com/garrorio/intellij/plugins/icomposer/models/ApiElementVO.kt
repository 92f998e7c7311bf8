/*
 * Holds one API element read from JSON with capitalized keys, each SerializedName tying a Kotlin
 * property to its JSON key.
 */
package com.garrorio.intellij.plugins.icomposer.models

import com.google.gson.annotations.SerializedName

/**
 * No property has a default, so Kotlin makes no no-arg constructor and Gson builds the object
 * without one; a key missing from the JSON then leaves even a non-null String as null at runtime.
 * Only Md5Value and Description admit null in their types.
 */
data class ApiElementVO(
    @SerializedName("AppName") val appName: String,
    @SerializedName("Content") val content: String,
    @SerializedName("FoundationDisabled") val foundationDisabled: String,
    @SerializedName("GroupId") val groupId: Long,
    @SerializedName("Id") val id: Long,
    @SerializedName("Integration") val integration: String,
    @SerializedName("LatestUpdateTime") val latestUpdateTime: String,
    @SerializedName("ModuleId") val moduleId: Long,
    @SerializedName("Name") val name: String,
    @SerializedName("Path") val path: String,
    @SerializedName("RecordUsage") val recordUsage: Int,
    @SerializedName("RequestMethod") val requestMethod: Int,
    @SerializedName("RequestType") val requestType: Int,
    @SerializedName("SourceCode") val sourceCode: String,
    @SerializedName("Status") val status: Int,
    @SerializedName("Version") val version: Int,
    @SerializedName("Md5Value") val md5Value: String?,
    @SerializedName("Description") val description: String?
)
