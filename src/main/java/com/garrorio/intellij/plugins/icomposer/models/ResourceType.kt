package com.garrorio.intellij.plugins.icomposer.models

/**
 * Object (resource type) data
 */
data class ResourceType(
    val `@pk`: Long,
    val BusinessUUID: String,
    val Code: String,
    val Description: String,
    val Name: String,
    val RecordUsage: Int,
    val ResourceTypeId: Long
)
