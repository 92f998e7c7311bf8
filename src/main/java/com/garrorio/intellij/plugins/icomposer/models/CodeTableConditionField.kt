package com.garrorio.intellij.plugins.icomposer.models

/**
 * CodeTableConditionField 아이템
 *
 * @property IsGet GET 조건
 * @property IsPost POST 조건
 */
data class CodeTableConditionField(
    val IsGet: String,
    val IsPost: String
)
