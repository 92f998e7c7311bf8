/*
 * Pairs a group name string with a list of source code items.
 */
package com.garrorio.intellij.plugins.icomposer.models

data class IComposerGroupRequest (
    val icomposerGroup: String,
    val sourceCodeList: List<SourceCodeItem>
)
