package com.garrorio.intellij.plugins.icomposer.models

/**
 * The files found for a bulk push, with their diff status per environment.
 */
data class BulkPushLoadResult(
    val files: List<BulkPushFileItem>
)
