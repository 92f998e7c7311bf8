/*
 * Bundles a repository, branch and commit message, with no Gson key renaming.
 */
package com.garrorio.intellij.plugins.icomposer.models

data class CommitRequest(
    val repository: String,
    val branch: String,
    val commitMessage: String
)
