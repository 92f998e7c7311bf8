package com.garrorio.intellij.plugins.icomposer.models

import com.google.gson.annotations.SerializedName

/**
 * CodeTableAppName 아이템
 *
 * @property code 코드 값
 * @property description 설명
 * @property id ID
 */
data class CodeTableAppNameItem(
    @SerializedName("Code") val code: String,
    @SerializedName("Description") val description: String,
    @SerializedName("Id") val id: String
) {
    /**
     * 콤보박스 등에서 사용할 표시 텍스트
     */
    override fun toString(): String = description
}
