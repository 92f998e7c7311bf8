package com.garrorio.intellij.plugins.icomposer.models

data class GroupConfigurationItem (
    val `@pk`: Long,
    val BusinessUUID: String,
    val Code: String,
    val GroupId: Long,
    val Module: ModuleInfo,
    val ModuleCode: String,
    val Name: String,
    val Path: String,
    val RecordUsage: Int,
    val ResourceType: ResourceType,
    val ResourceTypeCode: String,
    val ResourceTypeId: Long
)
