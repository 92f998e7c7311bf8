package com.garrorio.intellij.plugins.icomposer.common

/**
 * Which stored tokens are missing or no longer valid and need a new login.
 */
data class TokenUpdateStatus(
    val needUpdateMc: Boolean = false,
    val needUpdateTest: Boolean = false
)
