package com.garrorio.intellij.plugins.icomposer.models

/**
 * Every hash here may be null, but remoteContent is always required, even when no hashes are
 * known.
 */
data class ReloadConflictItem(
    val relativePath: String,
    val absolutePath: String,
    val type: String,
    val name: String,
    val groupCode: String,
    val recordUsage: Int,
    val remoteMd5: String?,
    val serverBaseHash: String?,      // server baseline hash
    val localBaseHash: String?,       // local baseline snapshot hash
    val localCurrentHash: String?,    // local current working copy hash
    val remoteContent: String         // remote content
)
