package com.garrorio.intellij.plugins.icomposer.models

import com.google.gson.annotations.SerializedName

/**
 * CodeTableConditionField 아이템
 *
 * @property isGet GET 조건
 * @property isPost POST 조건
 */
data class CodeTableConditionField(
    @SerializedName("IsGet") val isGet: String,
    @SerializedName("IsPost") val isPost: String
)
