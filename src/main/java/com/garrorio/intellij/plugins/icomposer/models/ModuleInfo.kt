/*
 * Describes one module record read from JSON by Gson through capitalized keys, with a toString
 * that prints those key names.
 */
package com.garrorio.intellij.plugins.icomposer.models

import com.google.gson.annotations.SerializedName

data class ModuleInfo(
    val _pk: Long,
    @SerializedName("BusinessUUID") val businessUUID: String,
    @SerializedName("Code") val code: String,
    @SerializedName("Description") val description: String,
    @SerializedName("ModuleId") val moduleId: Long,
    @SerializedName("Name") val name: String,
    @SerializedName("Path") val path: String,
    @SerializedName("RecordUsage") val recordUsage: Int
) {
    override fun toString(): String {
        return "ModuleInfo(@pk=$_pk, BusinessUUID=$businessUUID, Code=$code, Description=$description, ModuleId=$moduleId, Name=$name, Path=$path, RecordUsage=$recordUsage)"
    }
}
