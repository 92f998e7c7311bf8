package com.garrorio.intellij.plugins.icomposer.models

/**
 * The element list is non-null and there is no PageQuery. The counts stay fixed even if the list
 * is replaced.
 */
data class GarroRioApiListResponse(
    var ElementsInCurrentPage: List<ApiElementVO>,
    val NumberOfElementsInCurrentPage: Int,
    val TotalElements: Int,
    val TotalPages: Int
)
