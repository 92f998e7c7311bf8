package com.garrorio.intellij.plugins.icomposer.common

import com.google.gson.annotations.SerializedName

/**
 * One login profile of the CLI token cache. createTime is written as yyyyMMdd'T'HH:mm:ss'Z' (UTC)
 * and expiresIn counts seconds from it.
 */
data class CliProfile(
    val env: String? = null,
    @SerializedName("tenant_code") val tenantCode: String? = null,
    @SerializedName("account_name") val accountName: String? = null,
    @SerializedName("access_token") val accessToken: String? = null,
    @SerializedName("create_time") val createTime: String? = null,
    @SerializedName("expires_in") val expiresIn: Long? = null,
    val domain: String? = null,
    val gateway: String? = null,
    @SerializedName("tenant_domain") val tenantDomain: String? = null,
    val source: String? = null
)
