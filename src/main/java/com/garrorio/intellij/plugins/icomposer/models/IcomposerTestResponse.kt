/*
 * Holds one page of test elements read from JSON by Gson, along with the paging counts and a
 * PageQuery object.
 */
package com.garrorio.intellij.plugins.icomposer.models

import com.google.gson.annotations.SerializedName

/**
 * The element list is nullable and reassignable, so readers must handle a page that has no list.
 */
data class IcomposerTestResponse(
    @SerializedName("ElementsInCurrentPage") var elementsInCurrentPage: List<IcomposerTestElement>?,
    @SerializedName("NumberOfElementsInCurrentPage") val numberOfElementsInCurrentPage: Int,
    @SerializedName("TotalElements") val totalElements: Int,
    @SerializedName("PageQuery") val pageQuery: PageQuery,
    @SerializedName("TotalPages") val totalPages: Int
)
