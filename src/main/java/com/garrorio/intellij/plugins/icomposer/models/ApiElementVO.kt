package com.garrorio.intellij.plugins.icomposer.models

/**
 * Only Md5Value and Description may be null; every other field must always hold a value.
 */
data class ApiElementVO(
    val AppName: String,
    val Content: String,
    val FoundationDisabled: String,
    val GroupId: Long,
    val Id: Long,
    val Integration: String,
    val LatestUpdateTime: String,
    val ModuleId: Long,
    val Name: String,
    val Path: String,
    val RecordUsage: Int,
    val RequestMethod: Int,
    val RequestType: Int,
    val SourceCode: String,
    val Status: Int,
    val Version: Int,
    val Md5Value: String?,
    val Description: String?
)
