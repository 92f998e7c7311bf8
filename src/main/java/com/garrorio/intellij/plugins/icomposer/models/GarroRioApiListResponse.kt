/*
 * Holds one page of a paged JSON list result, with the page's elements and the paging counts, read
 * by Gson through capitalized keys.
 */
package com.garrorio.intellij.plugins.icomposer.models

import com.google.gson.annotations.SerializedName

/**
 * The element list is a var, so it can be reassigned after parsing.
 */
data class GarroRioApiListResponse(
    @SerializedName("ElementsInCurrentPage") var elementsInCurrentPage: List<ApiElementVO>,
    @SerializedName("NumberOfElementsInCurrentPage") val numberOfElementsInCurrentPage: Int,
    @SerializedName("TotalElements") val totalElements: Int,
    @SerializedName("TotalPages") val totalPages: Int
)
