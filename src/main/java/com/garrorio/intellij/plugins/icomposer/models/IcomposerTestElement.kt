package com.garrorio.intellij.plugins.icomposer.models

data class IcomposerTestElement(

    val _pk: Long,
    val CommentTime: String?,
    val GroupId: Long?,
    val Id: Long?,
    val IsDefault: String?,
    val Payload: String?,
    val RecordUsage: Int?,
    val RequestParam: String?,
    val Response: String?,
    val TempPayload: String?,
    val Description: String? = null
) {
    override fun toString(): String {
        // Labels _pk as "@pk" rather than by its property name. Every field is printed in full,
        // including payloads and responses, so the output can grow long.
        return "IcomposerTestElement(@pk=$_pk, CommentTime=$CommentTime, GroupId=$GroupId, Id=$Id, IsDefault=$IsDefault, Payload=$Payload, RecordUsage=$RecordUsage, RequestParam=$RequestParam, Response=$Response, TempPayload=$TempPayload, Description=$Description)"
    }
}
