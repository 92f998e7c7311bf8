package com.garrorio.intellij.plugins.icomposer.models

/**
 * Both fields default to null, so PageQuery() carries neither a page number nor a page size.
 */
data class PageQuery(
    val PageNumber: Int? =null,
    val PageSize: Int? =null
)
