/*
 * Hands out auth tokens per environment, reading first from the CLI cache service and otherwise
 * logging in with the configured credentials. A fetched token is written back into that cache.
 * Each environment has its own Mutex, so concurrent callers for one environment wait rather than
 * fetch twice, while MC and TEST proceed independently. invalidate flags an environment in
 * refreshRequired so the next ensureValidToken bypasses the cache, and a successful persist clears
 * the flag. Blocking wrappers run the suspend logic with runBlocking for callers outside
 * coroutines.
 */
package com.garrorio.intellij.plugins.icomposer.services

import com.garrorio.intellij.plugins.icomposer.common.Environment
import com.garrorio.intellij.plugins.icomposer.common.TokenResponse
import com.garrorio.intellij.plugins.icomposer.settings.IComposerSettingsState
import com.garrorio.intellij.plugins.icomposer.settings.PasswordManager
import com.intellij.openapi.diagnostic.Logger
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * File-level logger used by persistToken; the other methods log through projectService.log
 * instead.
 */
private val LOG = Logger.getInstance(AuthService::class.java)

/**
 * Centralised service for obtaining and caching authentication tokens per
 * environment (MC/TEST).
 */
class AuthService(
    private val projectService: IComposerProjectService
) {
    // One Mutex per Environment value is created up front, so getValue always finds one.
    private val mutexes = Environment.values().associateWith { Mutex() }
    // Concurrent set, because invalidate and invalidateAll add to it without taking any mutex.
    private val refreshRequired = ConcurrentHashMap.newKeySet<Environment>()

    suspend fun ensureValidToken(environment: Environment, forceRefresh: Boolean = false): String {
        projectService.log("[AUTH] === ensureValidToken called for $environment, forceRefresh=$forceRefresh ===")
        val mutex = mutexes.getValue(environment)
        return mutex.withLock {
            // The cache is bypassed when the caller forces it or when the environment was
            // invalidated since its last successful persist.
            val shouldForceRefresh = forceRefresh || refreshRequired.contains(environment)

            if (!shouldForceRefresh) {
                projectService.log("[AUTH] Step1: Trying CLI cache for $environment")
                // A cache token is returned as soon as it is non-blank; this class runs no expiry
                // check of its own on it.
                val cliToken = peekValidCliToken(environment)
                if (!cliToken.isNullOrBlank()) {
                    projectService.log("[AUTH] Step1: SUCCESS - Using token from CLI cache for $environment")
                    return@withLock cliToken
                }
                projectService.log("[AUTH] Step1: FAILED - No valid CLI cache token")
            } else {
                projectService.log("[AUTH] Step1: Skipping CLI cache for $environment because refresh is required")
            }

            projectService.log("[AUTH] Step2: Fetching new token from API for $environment")
            // fetchToken throws on any failure, which leaves the refresh flag set and propagates
            // to the caller.
            val (refreshedToken, refreshedExpiresAt) = fetchToken(environment)
            projectService.log("[AUTH] Step2: Writing token back to CLI cache")
            val persisted = persistToken(environment, refreshedToken, refreshedExpiresAt)
            // A failed write-back still returns the fresh token but keeps the environment flagged,
            // so the next call fetches again instead of reading the cache.
            if (!persisted) {
                projectService.log("[AUTH] Step2: Failed to write token back to CLI cache for $environment")
            } else {
                refreshRequired.remove(environment)
            }
            refreshedToken
        }
    }

    // Reads without taking the mutex. The TEST lookup is keyed by the configured testUrl, while
    // the MC lookup takes no key.
    fun peekValidCliToken(environment: Environment): String? {
        val cacheService = projectService.cliCacheService
        val settings = projectService.getSettingsState()
        return when (environment) {
            Environment.MC -> {
                val token = cacheService.getMcToken()
                projectService.log("[AUTH] CLI MC token: ${if (token.isNullOrBlank()) "NULL/BLANK" else "FOUND"}")
                token
            }
            Environment.TEST -> {
                val token = cacheService.getTestToken(settings.testUrl)
                projectService.log("[AUTH] CLI TEST token for ${settings.testUrl}: ${if (token.isNullOrBlank()) "NULL/BLANK" else "FOUND"}")
                token
            }
        }
    }

    // runBlocking blocks the calling thread until a token is available. Because Mutex is not
    // reentrant, these wrappers must not be called from code already holding the same
    // environment's lock.
    fun getValidTokenBlocking(environment: Environment): String = runBlocking {
        ensureValidToken(environment)
    }

    fun refreshTokenBlocking(environment: Environment): String = runBlocking {
        ensureValidToken(environment, forceRefresh = true)
    }

    // Only flags the environment; the cached token stays until the next ensureValidToken replaces
    // it.
    fun invalidate(environment: Environment) {
        refreshRequired.add(environment)
    }

    fun invalidateAll() {
        refreshRequired.addAll(Environment.values())
    }

    // Stores a token obtained elsewhere under the environment's lock. The persist result is not
    // returned, and the flag clears only on success.
    fun primeToken(environment: Environment, token: String, expiresAt: Instant? = null) {
        val mutex = mutexes.getValue(environment)
        runBlocking {
            mutex.withLock {
                val persisted = persistToken(environment, token, expiresAt)
                if (persisted) {
                    refreshRequired.remove(environment)
                }
            }
        }
    }

    fun persistTokenBlocking(environment: Environment, token: String, expiresInSeconds: Int?): Boolean {
        val mutex = mutexes.getValue(environment)
        return runBlocking {
            mutex.withLock {
                // Positive seconds become an absolute instant, so 3600 gives now plus one hour.
                // Null, zero or negative gives a null expiry, which persistToken stores as 0.
                val expiresAt = expiresInSeconds?.takeIf { it > 0 }?.let { Instant.now().plusSeconds(it.toLong()) }
                val persisted = persistToken(environment, token, expiresAt)
                if (persisted) {
                    refreshRequired.remove(environment)
                }
                persisted
            }
        }
    }

    // Checks the URL first, then that tenant code, user name and password are all non-blank, each
    // with its own settings message. The credentials are used only for these checks, as getToken
    // receives just the URL and environment.
    private suspend fun fetchToken(environment: Environment): Pair<String, Instant?> {
        val credentials = resolveCredentials(environment)
        if (credentials.url.isBlank()) {
            throw IllegalStateException("Base URL for $environment environment is empty. Please configure it in Settings.")
        }

        if (credentials.tenantCode.isBlank() || credentials.userName.isBlank() || credentials.userPassword.isBlank()) {
            throw IllegalStateException("Credentials for $environment environment are incomplete. Please configure them in Settings.")
        }

        val response: TokenResponse = projectService.apiClient.getToken(credentials.url, environment)
            ?: throw IllegalStateException("Failed to obtain token for environment $environment: empty response.")

        // Success is accepted under either field spelling.
        val authSuccess = response.authResult == true || response.auth_result == true
        if (!authSuccess) {
            val message = response.message
                ?: response.err_code
                ?: "Unknown authentication failure"
            // The error text falls back from message to err_code to a fixed default.
            throw IllegalStateException("Token authentication failed for $environment: $message")
        }

        val token = response.access_token?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("Token authentication for $environment succeeded but no token was returned.")

        // An expire_in of 7200 gives expiresAt now plus 7200 seconds; a missing or non-positive
        // value leaves it null, logged as unknown.
        val expiresIn = response.expire_in?.takeIf { it > 0 }
        val expiresAt = expiresIn?.let { Instant.now().plusSeconds(it.toLong()) }
        projectService.log("Token refreshed for environment: $environment (expiresAt=${expiresAt ?: "unknown"})")
        return token to expiresAt
    }

    private data class AuthCredentials(
        val url: String,
        val tenantCode: String,
        val userName: String,
        val userPassword: String
    )

    // Both environments read URL, tenant and user from settings, and the password from
    // PasswordManager keyed by project and user name.
    private fun resolveCredentials(environment: Environment): AuthCredentials {
        val settings = projectService.getSettingsState()
        return when (environment) {
            Environment.MC -> AuthCredentials(
                url = settings.mcUrl,
                tenantCode = settings.mcTenantCode,
                userName = settings.mcUserName,
                userPassword = PasswordManager.getMcUserPassword(projectService.project, settings.mcUserName)
            )
            Environment.TEST -> AuthCredentials(
                url = settings.testUrl,
                tenantCode = settings.testTenantCode,
                userName = settings.testUserName,
                userPassword = PasswordManager.getTestUserPassword(projectService.project, settings.testUserName)
            )
        }
    }

    // Returns false for a blank token or any exception, true otherwise. The stored lifetime is the
    // seconds left until expiresAt, clamped at 0, so a token expiring 120 s from now stores 120
    // and a null expiry stores 0.
    private fun persistToken(environment: Environment, token: String, expiresAt: Instant?): Boolean {
        LOG.info("[AUTH] writeTokenToCliCache called for $environment")
        if (token.isBlank()) {
            LOG.warn("[AUTH] Refusing to persist blank token for $environment")
            return false
        }
        try {
            val cliCacheService = projectService.cliCacheService
            val settings = projectService.getSettingsState()
            val credentials = resolveCredentials(environment)

            val expiresIn = expiresAt?.let {
                (it.epochSecond - Instant.now().epochSecond).coerceAtLeast(0L)
            } ?: 0L

            when (environment) {
                Environment.MC -> {
                    // An existing MC profile only has its token and lifetime replaced. Otherwise a
                    // new profile is created with alias "portal", the MC URL as gateway and a
                    // tenant domain derived from that URL.
                    val profileName = cliCacheService.findMcProfileName()
                    LOG.info("[AUTH] MC profileName: ${profileName ?: "NOT FOUND"}")
                    if (profileName != null) {
                        cliCacheService.updateProfileToken(profileName, token, expiresIn)
                        LOG.info("[AUTH] Updated existing MC profile: $profileName")
                    } else {
                        LOG.info("[AUTH] Creating new MC profile")
                        cliCacheService.createProfile(
                            envAlias = "portal",
                            tenantCode = credentials.tenantCode,
                            token = token,
                            expiresIn = expiresIn,
                            domain = "https://portal.garrorio.com",
                            gateway = credentials.url,
                            tenantDomain = extractTenantDomain(credentials.url),
                            accountName = credentials.userName
                        )
                    }
                }
                Environment.TEST -> {
                    // TEST profiles are looked up by the configured testUrl. A new one uses that
                    // URL as both domain and gateway, with an alias from deriveTestEnvAlias.
                    val profileName = cliCacheService.findTestProfileName(settings.testUrl)
                    LOG.info("[AUTH] TEST profileName for ${settings.testUrl}: ${profileName ?: "NOT FOUND"}")
                    if (profileName != null) {
                        cliCacheService.updateProfileToken(profileName, token, expiresIn)
                        LOG.info("[AUTH] Updated existing TEST profile: $profileName")
                    } else {
                        val envAlias = deriveTestEnvAlias(settings.testUrl)
                        LOG.info("[AUTH] Creating new TEST profile with alias: $envAlias")
                        cliCacheService.createProfile(
                            envAlias = envAlias,
                            tenantCode = credentials.tenantCode,
                            token = token,
                            expiresIn = expiresIn,
                            domain = settings.testUrl,
                            gateway = settings.testUrl,
                            tenantDomain = extractTenantDomain(settings.testUrl),
                            accountName = credentials.userName
                        )
                    }
                }
            }
            return true
        } catch (e: Exception) {
            LOG.warn("[AUTH] Failed to write token to CLI cache: ${e.message}")
            return false
        }
    }

    private fun extractTenantDomain(url: String): String {
        return url.removePrefix("https://").removePrefix("http://")
            .removePrefix("www.")
            .trimEnd('/')
    }

    private fun deriveTestEnvAlias(testUrl: String): String {
        val host = extractTenantDomain(testUrl).substringBefore(".")
        val suffix = host.substringAfterLast("-", host)
        return suffix.ifBlank { host.ifBlank { "test" } }
    }
}
