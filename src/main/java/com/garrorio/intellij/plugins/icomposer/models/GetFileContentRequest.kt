/*
 * Immutable pair of repository and branch strings, compared by value as a data class.
 */
package com.garrorio.intellij.plugins.icomposer.models

data class GetFileContentRequest(
    val repository: String,
    val branch: String
)
