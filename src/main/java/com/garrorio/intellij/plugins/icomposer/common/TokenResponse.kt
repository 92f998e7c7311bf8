package com.garrorio.intellij.plugins.icomposer.common

/**
 * Answer of /cas/get-token. The server may spell the success flag either way; expire_in is in
 * seconds.
 */
data class TokenResponse(
    val authResult: Boolean? = null,
    val auth_result: Boolean? = null,
    val access_token: String? = null,
    val expire_in: Int? = null,
    val message: String? = null,
    val err_code: String? = null
)
