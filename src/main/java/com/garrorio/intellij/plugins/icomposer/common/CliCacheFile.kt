package com.garrorio.intellij.plugins.icomposer.common

/**
 * The CLI token cache file: profiles keyed by profile name ("alias" or "alias:tenantCode").
 */
data class CliCacheFile(
    val profiles: Map<String, CliProfile> = emptyMap()
)
