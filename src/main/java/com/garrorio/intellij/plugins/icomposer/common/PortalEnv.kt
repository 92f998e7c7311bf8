package com.garrorio.intellij.plugins.icomposer.common

import com.google.gson.annotations.SerializedName

/**
 * One entry of the portal environment list; tenantDomain is the host an MC URL is matched against.
 */
data class PortalEnv(
    @SerializedName("env_name") val envName: String? = null,
    @SerializedName("tenant_domain") val tenantDomain: String? = null
)
