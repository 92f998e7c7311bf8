package com.garrorio.intellij.plugins.icomposer.models

import com.google.gson.annotations.SerializedName

/**
 * Source code response item from iComposer API.
 */
data class SourceCodeResponseItem(
    @SerializedName("Content") val content: String,
    @SerializedName("GroupCode") val groupCode: String,
    @SerializedName("ModuleId") val moduleId: Long,
    @SerializedName("Name") val name: String,
    @SerializedName("Md5Value") val md5Value: String?,
    @SerializedName("ClassData") val classData: String,
    @SerializedName("SourceCode") val sourceCode: String,
    @SerializedName("StaticCompile") val staticCompile: String
)
