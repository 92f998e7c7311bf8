package com.garrorio.intellij.plugins.icomposer.models

/**
 * CodeTableAppName 아이템
 *
 * @property Code 코드 값
 * @property Description 설명
 * @property Id ID
 */
data class CodeTableAppNameItem(
    val Code: String,
    val Description: String,
    val Id: String
) {
    /**
     * 콤보박스 등에서 사용할 표시 텍스트
     */
    override fun toString(): String = Description
}
