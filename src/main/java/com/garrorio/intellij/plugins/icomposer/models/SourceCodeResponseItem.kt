package com.garrorio.intellij.plugins.icomposer.models

/**
 * Source code response item from iComposer API.
 */
data class SourceCodeResponseItem(
    val Content: String,
    val GroupCode: String,
    val ModuleId: Long,
    val Name: String,
    val Md5Value: String?,
    val ClassData: String,
    val SourceCode: String,
    val StaticCompile: String
)
