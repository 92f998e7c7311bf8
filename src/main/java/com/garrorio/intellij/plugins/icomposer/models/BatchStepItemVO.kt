/*
 * Holds one batch step item for JSON with Gson, each property tied to a PascalCase key by its
 * SerializedName annotation.
 */
package com.garrorio.intellij.plugins.icomposer.models

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable and defaults to null, so a key missing from the JSON leaves its
 * property null; sourceCode is typed Any?, so it takes any JSON value shape rather than one fixed
 * type.
 */
data class BatchStepItemVO(
    @SerializedName("BatchId") val batchId: Long? = null,
    @SerializedName("ClassData") val classData: String? = null,
    @SerializedName("Content") val content: String? = null,
    @SerializedName("FoundationDisabled") val foundationDisabled: String? = null,
    @SerializedName("GroupId") val groupId: Long? = null,
    @SerializedName("Id") val id: Long? = null,
    @SerializedName("ImplementType") val implementType: Int? = null,
    @SerializedName("ItemName") val itemName: String? = null,
    @SerializedName("ItemType") val itemType: Int? = null,
    @SerializedName("ModuleId") val moduleId: Long? = null,
    @SerializedName("RecordUsage") val recordUsage: Int? = null,
    @SerializedName("SourceCode") val sourceCode: Any? = null,
    @SerializedName("StaticCompile") val staticCompile: String? = null,
    @SerializedName("Status") val status: Int? = null,
    @SerializedName("StepId") val stepId: Long? = null,
    @SerializedName("Version") val version: Int? = null,
)
