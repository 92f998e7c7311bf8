/*
 * Wraps a response whose data list holds untyped elements.
 */
package com.garrorio.intellij.plugins.icomposer.models

/**
 * With element type Any, Gson fills the list with maps, lists, strings and doubles.
 */
data class ApiResponse(
    val data: List<Any>
)
