/*
 * Holds one page of batch job entries plus the page and element totals.
 */
package com.garrorio.intellij.plugins.icomposer.models

import com.google.gson.annotations.SerializedName

/**
 * The defaults give a no-arg constructor, so a missing key leaves the counts at 0 and the list
 * empty, while an explicit JSON null sets the list to null.
 */
data class BatchJobListResponse(
    @SerializedName("ElementsInCurrentPage") var elementsInCurrentPage: List<BatchJobElementVO>? = emptyList(),
    @SerializedName("NumberOfElementsInCurrentPage") val numberOfElementsInCurrentPage: Int = 0,
    @SerializedName("TotalElements") val totalElements: Int = 0,
    @SerializedName("TotalPages") val totalPages: Int = 0,
)
