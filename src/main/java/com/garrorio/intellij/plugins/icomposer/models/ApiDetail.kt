/*
 * Data model for one API record in iComposer, mapped by Gson, with each property bound to a
 * capitalized JSON key through SerializedName. Name, group, module, status, version, content and
 * properties have no defaults, so Kotlin callers must supply them. The other properties are
 * nullable and default to null. Only id and content are var, so those two can be reassigned after
 * construction.
 */
package com.garrorio.intellij.plugins.icomposer.models

import com.google.gson.annotations.SerializedName

/**
 * API detail in iComposer
 */
data class ApiDetail(
    @SerializedName("Id") var id: Long? = null,
    @SerializedName("Name") val name: String,
    @SerializedName("AppName") val appName: String? = null,
    @SerializedName("GroupId") val groupId: Long,
    @SerializedName("ModuleId") val moduleId: Long,
    @SerializedName("Status") val status: Int,
    @SerializedName("Version") val version: Int,
    @SerializedName("Content") var content: String,
    @SerializedName("Properties") val properties: Map<String, Any?>,

    @SerializedName("Type") val type: String? = null,
    @SerializedName("RequestMethod") val requestMethod: Int? = null,
    @SerializedName("RequestType") val requestType: Int? = null,
    @SerializedName("RequestModelId") val requestModelId: Long? = null,
    @SerializedName("ResponseType") val responseType: Int? = null,
    @SerializedName("ResponseModelId") val responseModelId: Long? = null,
    @SerializedName("RecordUsage") val recordUsage: Int? = null,
    @SerializedName("IsSse") val isSse: String? = null,
    @SerializedName("StaticCompile") val staticCompile: String? = null,
    @SerializedName("Path") val path: String? = null,
    @SerializedName("FuncScope") val funcScope: String? = null,
    @SerializedName("Integration") val integration: String? = null,
    @SerializedName("SourceCode") val sourceCode: String? = null,
    @SerializedName("Md5Value") val md5Value: String? = null,
    @SerializedName("Description") val description: String? = null,
    @SerializedName("OldPrimaryKey") val oldPrimaryKey: String? = null
) {
    /**
     * Convert this ApiDetail to FlexibleApiDetail
     */
    fun toFlexible(): FlexibleApiDetail {
        // The conversion logic lives entirely in FlexibleApiDetail; this method just passes the
        // current instance to it.
        return FlexibleApiDetail.fromLegacyApiDetail(this)
    }
}
