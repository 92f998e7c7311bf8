package com.garrorio.intellij.plugins.icomposer.models

/**
 * The element list is nullable and reassignable, so callers must handle a null page. The count
 * fields are not recomputed when it changes.
 */
data class IcomposerTestResponse(
    var ElementsInCurrentPage: List<IcomposerTestElement>?,
    val NumberOfElementsInCurrentPage: Int,
    val TotalElements: Int,
    val PageQuery: PageQuery,
    val TotalPages: Int
)
