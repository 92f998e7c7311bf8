/*
 * Keeps an in-memory list of portal environments fetched with an MC token and maps an MC URL to an
 * environment name by comparing host names. refreshCache fills the list, skipping the fetch while
 * the last successful load is younger than the TTL unless forced. resolveEnvName, getCachedEnvs
 * and isCacheLoaded read the list. The list, timestamp and loaded flag are written under
 * cacheLock, and readers copy the list under the same lock, so a later swap does not change a copy
 * already handed out.
 */
package com.garrorio.intellij.plugins.icomposer.services

import com.garrorio.intellij.plugins.icomposer.common.ApiClient
import com.garrorio.intellij.plugins.icomposer.common.Environment
import com.garrorio.intellij.plugins.icomposer.common.PortalEnv
import java.net.URI

class PortalEnvService(private val projectService: IComposerProjectService) {
    companion object {
        /**
         * 10 * 60 * 1000 = 600000 ms, a ten-minute freshness window.
         */
        private const val CACHE_TTL_MS = 10 * 60 * 1000L
    }

    private val cacheLock = Any()
    private var cachedEnvs: List<PortalEnv> = emptyList()
    /**
     * Time of the last successful fetch. Failed fetches leave it unchanged.
     */
    private var lastUpdatedAt: Long = 0
    /**
     * Becomes true after any finished fetch attempt, successful or failed. A blank token returns
     * before it is touched.
     */
    private var cacheLoaded: Boolean = false

    fun refreshCache(force: Boolean = false) {
        // Logging errors are swallowed, so a logging problem cannot abort the refresh.
        fun log(msg: String) {
            try {
                projectService.log("[PortalEnv] $msg")
            } catch (e: Exception) {
            }
        }

        if (!force) {
            val age = System.currentTimeMillis() - lastUpdatedAt
            // If the first fetch failed, lastUpdatedAt is still 0 and age equals the current epoch
            // milliseconds, far above 600000. The next call therefore fetches again even though
            // cacheLoaded is true.
            if (cacheLoaded && age < CACHE_TTL_MS) {
                log("Cache still fresh, skipping refresh")
                return
            }
        }

        val token = projectService.authService.getValidTokenBlocking(Environment.MC)
        if (token.isBlank()) {
            log("mcToken is blank, skipping refresh")
            return
        }

        log("Fetching portal environments...")
        try {
            val envs = projectService.apiClient.fetchPortalEnvs(token)
            // The new list, its timestamp and the loaded flag are set together under the lock that
            // readers also take.
            synchronized(cacheLock) {
                cachedEnvs = envs
                lastUpdatedAt = System.currentTimeMillis()
                cacheLoaded = true
            }
            log("Loaded ${envs.size} environments")
            // 打印前几个环境用于调试
            envs.take(5).forEach { env ->
                log("  - ${env.envName}: tenant_domain=${env.tenantDomain}")
            }
        } catch (e: ApiClient.ApiException) {
            log("API error ${e.statusCode}: ${e.message}")
            // An API error marks the cache as loaded but keeps the previous list and timestamp, so
            // an empty list can be reported as loaded.
            synchronized(cacheLock) {
                cacheLoaded = true
            }
        } catch (e: Exception) {
            log("Error: ${e.message}")
            synchronized(cacheLock) {
                cacheLoaded = true
            }
        }
    }

    fun resolveEnvName(mcUrl: String?): String? {
        fun log(msg: String) {
            try {
                projectService.log("[PortalEnv] $msg")
            } catch (e: Exception) {
            }
        }

        val targetHost = normalizeHost(mcUrl)
        if (targetHost == null) {
            log("resolveEnvName: mcUrl is null or empty")
            return null
        }
        // The copy is taken under the lock, so matching and logging work on a stable snapshot.
        val envs = synchronized(cacheLock) { cachedEnvs.toList() }
        log("resolveEnvName: mcUrl=$mcUrl -> targetHost=$targetHost, cached envs=${envs.size}")
        val matched = envs.firstOrNull { env ->
            val envHost = normalizeHost(env.tenantDomain)
            val isMatch = envHost == targetHost
            if (isMatch) {
                log("resolveEnvName: MATCH found! ${env.envName} (${env.tenantDomain} -> $envHost)")
            }
            isMatch
        }
        if (matched == null) {
            log("resolveEnvName: No match found for $targetHost")
            envs.take(3).forEach { env ->
                log("  Available: ${env.tenantDomain} -> ${normalizeHost(env.tenantDomain)}")
            }
        }
        return matched?.envName
    }

    fun getCachedEnvs(): List<PortalEnv> {
        return synchronized(cacheLock) { cachedEnvs.toList() }
    }

    fun isCacheLoaded(): Boolean {
        return synchronized(cacheLock) { cacheLoaded }
    }

    private fun normalizeHost(value: String?): String? {
        // Trims and lowercases first. Null, empty or all-blank input yields null.
        val raw = value?.trim()?.lowercase().orEmpty()
        if (raw.isEmpty()) {
            return null
        }
        return try {
            val uri = URI(raw)
            val host = uri.host
            if (!host.isNullOrBlank()) {
                host.lowercase()
            } else {
                // 如果没有 scheme，尝试添加 https:// 再解析
                if (!raw.contains("://")) {
                    val uriWithScheme = URI("https://$raw")
                    uriWithScheme.host?.lowercase()
                } else {
                    // 其他情况，尝试提取主机部分
                    fallbackHost(raw)
                }
            }
        } catch (e: Exception) {
            // URI 解析失败，使用字符串处理
            fallbackHost(raw)
        }
    }

    private fun fallbackHost(raw: String): String? {
        val host = raw.substringAfter("://")
            .substringBefore("/")
            .substringBefore(":")
        return host.takeIf { it.isNotBlank() }
    }
}
