package com.garrorio.intellij.plugins.icomposer.models

/**
 * API detail in iComposer
 */
data class ApiDetail(
    var Id: Long? = null,
    val Name: String,
    val AppName: String? = null,
    val GroupId: Long,
    val ModuleId: Long,
    val Status: Int,
    val Version: Int,
    var Content: String,
    val Properties: Map<String, Any>,

    val Type: String? = null,
    val RequestMethod: Int? = null,
    val RequestType: Int? = null,
    val RequestModelId: Long? = null,
    val ResponseType: Int? = null,
    val ResponseModelId: Long? = null,
    val RecordUsage: Int? = null,
    val IsSse: String? = null,
    val StaticCompile: String? = null,
    val Path: String? = null,
    val FuncScope: String? = null,
    val Integration: String? = null,
    val SourceCode: String? = null,
    val Md5Value: String? = null,
    val Description: String? = null,
    val OldPrimaryKey: String? = null
) {
    /**
     * Convert this ApiDetail to FlexibleApiDetail
     */
    fun toFlexible(): FlexibleApiDetail {
        // All mapping rules sit in FlexibleApiDetail.fromLegacyApiDetail; this method only passes
        // the whole object, so any change to how fields convert belongs there.
        return FlexibleApiDetail.fromLegacyApiDetail(this)
    }
}
