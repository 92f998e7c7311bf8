package com.garrorio.intellij.plugins.icomposer.models

/**
 * ElementsInCurrentPage can still be null or reassigned despite its empty default; counts default
 * to zero.
 */
data class BatchJobListResponse(
    var ElementsInCurrentPage: List<BatchJobElementVO>? = emptyList(),
    val NumberOfElementsInCurrentPage: Int = 0,
    val TotalElements: Int = 0,
    val TotalPages: Int = 0,
)
