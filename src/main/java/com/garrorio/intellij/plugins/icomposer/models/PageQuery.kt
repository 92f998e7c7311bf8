/*
 * Holds optional paging parameters that Gson maps to the PageNumber and PageSize keys.
 */
package com.garrorio.intellij.plugins.icomposer.models

import com.google.gson.annotations.SerializedName

data class PageQuery(
    @SerializedName("PageNumber") val pageNumber: Int? =null,
    @SerializedName("PageSize") val pageSize: Int? =null
)
