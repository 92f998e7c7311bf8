package com.garrorio.intellij.plugins.icomposer.models

/**
 * Unlike the request's list, SourceCodeList may be null, so callers must handle both null and
 * empty.
 */
data class IComposerGroupResponse (
    val IcomposerGroup: String,
    val SourceCodeList: List<SourceCodeResponseItem>?,
    val Level: String
)
