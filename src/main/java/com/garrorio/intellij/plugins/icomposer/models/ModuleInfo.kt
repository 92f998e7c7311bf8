package com.garrorio.intellij.plugins.icomposer.models

data class ModuleInfo(
    val _pk: Long,
    val BusinessUUID: String,
    val Code: String,
    val Description: String,
    val ModuleId: Long,
    val Name: String,
    val Path: String,
    val RecordUsage: Int
) {
    override fun toString(): String {
        return "ModuleInfo(@pk=$_pk, BusinessUUID=$BusinessUUID, Code=$Code, Description=$Description, ModuleId=$ModuleId, Name=$Name, Path=$Path, RecordUsage=$RecordUsage)"
    }
}
