/*
 * Models one test element of a paged test result as a Gson-mapped data class, with its own string
 * form that labels each value by its JSON key.
 */
package com.garrorio.intellij.plugins.icomposer.models

import com.google.gson.annotations.SerializedName

data class IcomposerTestElement(

    val _pk: Long,
    @SerializedName("CommentTime") val commentTime: String?,
    @SerializedName("GroupId") val groupId: Long?,
    @SerializedName("Id") val id: Long?,
    @SerializedName("IsDefault") val isDefault: String?,
    @SerializedName("Payload") val payload: String?,
    @SerializedName("RecordUsage") val recordUsage: Int?,
    @SerializedName("RequestParam") val requestParam: String?,
    @SerializedName("Response") val response: String?,
    @SerializedName("TempPayload") val tempPayload: String?,
    @SerializedName("Description") val description: String? = null
) {
    override fun toString(): String {
        return "IcomposerTestElement(@pk=$_pk, CommentTime=$commentTime, GroupId=$groupId, Id=$id, IsDefault=$isDefault, Payload=$payload, RecordUsage=$recordUsage, RequestParam=$requestParam, Response=$response, TempPayload=$tempPayload, Description=$description)"
    }
}
