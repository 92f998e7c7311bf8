/*
 * Reads and writes a JSON cache of CLI login profiles kept under the project's base directory, and
 * hands out access tokens from it. Every public method re-reads the file through readCacheFile, so
 * no profile data is held between calls. Writes copy the profiles map and pass the result to
 * writeCacheFile. Lookups choose a profile either by a fixed env id or by matching a normalized
 * tenant domain against a URL. The token getters then hold back tokens that isTokenAboutToExpire
 * flags, and that check relies on the UTC creation time stamped by createProfile and
 * updateProfileToken.
 */
package com.garrorio.intellij.plugins.icomposer.services

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.garrorio.intellij.plugins.icomposer.common.CliCacheFile
import com.garrorio.intellij.plugins.icomposer.common.CliProfile
import com.intellij.openapi.diagnostic.Logger
import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

class CliCacheService(private val projectService: IComposerProjectService) {

    /**
     * Pretty printing writes the cache back as indented JSON.
     */
    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()
    private val logger = Logger.getInstance(CliCacheService::class.java)

    companion object {
        private const val GARRORIO_DIR = ".garrorio"
        private const val CACHE_FILE = "cache/garrorio-auth/cache.json"
        // A token counts as expiring this many minutes before its real expiry time.
        private const val TOKEN_EXPIRY_BUFFER_MINUTES = 5L
        // The zone is needed so that parse results resolve to an Instant and an Instant can be
        // formatted; times are always read and written as UTC.
        private val CLI_TIME_FORMATTER: DateTimeFormatter =
            DateTimeFormatter.ofPattern("yyyyMMdd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC)
    }

    /**
     * The path is resolved on every access, so a project without a base path makes every read and
     * write throw IllegalStateException.
     */
    private val cacheFile: File
        get() {
            val projectDir = projectService.project.basePath
                ?: throw IllegalStateException("Project base path is null")
            return File(projectDir, "$GARRORIO_DIR/$CACHE_FILE")
        }

    /**
     * A missing file, an unreadable file and malformed JSON all give null, which callers treat the
     * same as having no cache.
     */
    private fun readCacheFile(): CliCacheFile? {
        val file = cacheFile
        if (!file.exists()) {
            logger.debug("Cache file does not exist: ${file.absolutePath}")
            return null
        }
        return try {
            val content = file.readText()
            gson.fromJson(content, CliCacheFile::class.java)
        } catch (e: Exception) {
            logger.warn("Failed to parse cache file: ${e.message}")
            null
        }
    }

    /**
     * The whole file is overwritten with the serialized cache. After a failed mkdirs the exists
     * check runs again, so a directory created in the meantime is not treated as an error.
     */
    private fun writeCacheFile(cacheFile: CliCacheFile) {
        val file = this.cacheFile
        val parentDir = file.parentFile
        if (!parentDir.exists()) {
            if (!parentDir.mkdirs() && !parentDir.exists()) {
                throw IllegalStateException("Failed to create cache directory: ${parentDir.absolutePath}")
            }
        }
        val content = gson.toJson(cacheFile)
        file.writeText(content)
        logger.debug("Cache file written successfully: ${file.absolutePath}")
    }

    /**
     * Only auto_login profiles with both fields present can expire here. Example: with expiresIn
     * 3600 the token expires 60 minutes after createTime and counts as expiring from minute 55 on.
     * An unparsable createTime gives false, so the token is still handed out.
     */
    private fun isTokenAboutToExpire(profile: CliProfile): Boolean {
        // Only auto_login sourced tokens are checked for expiry
        if (profile.source != "auto_login") return false

        val createTime = profile.createTime ?: return false
        val expiresIn = profile.expiresIn ?: return false

        return try {
            val createInstant = Instant.from(CLI_TIME_FORMATTER.parse(createTime))
            val expiresAt = createInstant.plusSeconds(expiresIn)
            val now = Instant.now()
            now.isAfter(expiresAt.minus(TOKEN_EXPIRY_BUFFER_MINUTES, java.time.temporal.ChronoUnit.MINUTES))
        } catch (e: Exception) {
            logger.warn("Failed to parse token expiry: ${e.message}")
            false
        }
    }

    fun findMcProfile(): CliProfile? {
        val cache = readCacheFile()
        if (cache == null) {
            logger.info("[CLI-CACHE] findMcProfile: No cache file found")
            return null
        }
        logger.info("[CLI-CACHE] findMcProfile: Cache has ${cache.profiles.size} profiles. Looking for env=aws_sg_garrorio_portal")
        // find returns the first profile in the map's iteration order whose env equals the portal
        // id.
        val mcProfile = cache.profiles.values.find { it.env == "aws_sg_garrorio_portal" }
        if (mcProfile != null) {
            logger.info("[CLI-CACHE] findMcProfile: Found profile with tenant_domain=${mcProfile.tenantDomain}")
        } else {
            logger.info("[CLI-CACHE] findMcProfile: No profile with env=aws_sg_garrorio_portal")
        }
        return mcProfile
    }

    fun findTestProfile(testUrl: String): CliProfile? {
        val cache = readCacheFile()
        if (cache == null) {
            logger.info("[CLI-CACHE] findTestProfile: No cache file found for URL: $testUrl")
            return null
        }
        val normalizedUrl = testUrl.removePrefix("https://").removePrefix("http://").trimEnd('/')
        logger.info("[CLI-CACHE] findTestProfile: Looking for URL=$normalizedUrl among ${cache.profiles.size} profiles")
        // A profile with a null tenantDomain never matches, because normalizedUrl is never null.
        return cache.profiles.values.find { profile ->
            val profileDomain = profile.tenantDomain
                ?.removePrefix("https://")
                ?.removePrefix("http://")
                ?.trimEnd('/')
            val matches = profileDomain == normalizedUrl
            if (matches) {
                logger.info("[CLI-CACHE] findTestProfile: Matched profile with tenant_domain=${profile.tenantDomain}")
            }
            matches
        }
    }

    /**
     * Null means either that no profile exists or that its token is expiring, and callers cannot
     * tell the two apart. A blank token is returned as it is.
     */
    fun getMcToken(): String? {
        val profile = findMcProfile()
        if (profile == null) {
            logger.info("[CLI-CACHE] getMcToken: No MC profile found in cache")
            return null
        }
        logger.info("[CLI-CACHE] getMcToken: Found MC profile with token ${if (profile.accessToken?.isNotBlank() == true) "PRESENT" else "BLANK"}")
        if (isTokenAboutToExpire(profile)) {
            logger.info("[CLI-CACHE] getMcToken: MC token is about to expire")
            return null
        }
        return profile.accessToken
    }

    /**
     * Same flow as getMcToken, except that the profile is chosen by the URL match.
     */
    fun getTestToken(testUrl: String): String? {
        val profile = findTestProfile(testUrl)
        if (profile == null) {
            logger.info("[CLI-CACHE] getTestToken: No TEST profile found for URL: $testUrl")
            return null
        }
        logger.info("[CLI-CACHE] getTestToken: Found TEST profile with token ${if (profile.accessToken?.isNotBlank() == true) "PRESENT" else "BLANK"}")
        if (isTokenAboutToExpire(profile)) {
            logger.info("[CLI-CACHE] getTestToken: TEST token is about to expire")
            return null
        }
        return profile.accessToken
    }

    /**
     * Returns without writing when profileName is not a key in the cache. Resetting createTime to
     * now starts a new expiry window of expiresIn seconds.
     */
    fun updateProfileToken(profileName: String, newToken: String, expiresIn: Long) {
        val cache = readCacheFile() ?: CliCacheFile()
        val existingProfile = cache.profiles[profileName] ?: return
        val updatedProfile = existingProfile.copy(
            accessToken = newToken,
            createTime = CLI_TIME_FORMATTER.format(Instant.now()),
            expiresIn = expiresIn
        )
        // The map is copied, and the cache is rebuilt with copy instead of being changed in place.
        val updatedProfiles = cache.profiles.toMutableMap()
        updatedProfiles[profileName] = updatedProfile
        writeCacheFile(cache.copy(profiles = updatedProfiles))
        logger.info("Updated token for profile: $profileName")
    }

    fun createProfile(
        envAlias: String,
        tenantCode: String,
        token: String,
        expiresIn: Long,
        domain: String,
        gateway: String,
        tenantDomain: String,
        accountName: String
    ) {
        // For example, envAlias "dev" with tenantCode "t1" gives the key "dev:t1", and a blank
        // tenantCode gives "dev". A profile already stored under that key is replaced.
        val profileName = if (tenantCode.isNotBlank()) "$envAlias:$tenantCode" else envAlias
        // source is set to auto_login so that isTokenAboutToExpire applies to this token.
        val newProfile = CliProfile(
            env = resolveEnvId(envAlias),
            tenantCode = tenantCode,
            accountName = accountName,
            accessToken = token,
            createTime = CLI_TIME_FORMATTER.format(Instant.now()),
            expiresIn = expiresIn,
            domain = domain,
            gateway = gateway,
            tenantDomain = tenantDomain,
            source = "auto_login"
        )
        val cache = readCacheFile() ?: CliCacheFile()
        val updatedProfiles = cache.profiles.toMutableMap()
        updatedProfiles[profileName] = newProfile
        writeCacheFile(cache.copy(profiles = updatedProfiles))
        logger.info("Created new profile: $profileName")
    }

    /**
     * Matching ignores case, so "MC" maps to the portal id. Unknown aliases pass through
     * unchanged, so "qa" stays "qa".
     */
    private fun resolveEnvId(alias: String): String {
        return when (alias.lowercase()) {
            "mc", "portal" -> "aws_sg_garrorio_portal"
            "dev" -> "imo_kic_garrorio_dev"
            "ptdev" -> "imo_kic_garrorio_ptdev"
            "pttst" -> "imo_kic_garrorio_pttst"
            "codev" -> "azure_in_garrorio_codev"
            else -> alias
        }
    }

    /**
     * Find the MC profile name (key in profiles map) matching the MC environment.
     * Returns null if no MC profile found.
     */
    fun findMcProfileName(): String? {
        val cache = readCacheFile() ?: return null
        // Uses the same criterion as findMcProfile but returns the map key, which is the name
        // updateProfileToken expects.
        return cache.profiles.entries.find { it.value.env == "aws_sg_garrorio_portal" }?.key
    }

    /**
     * Find the TEST profile name (key in profiles map) matching the given test URL.
     * Returns null if no matching profile found.
     */
    fun findTestProfileName(testUrl: String): String? {
        val cache = readCacheFile() ?: return null
        // The normalization must stay identical to findTestProfile so that both methods pick the
        // same profile.
        val normalizedUrl = testUrl.removePrefix("https://").removePrefix("http://").trimEnd('/')
        return cache.profiles.entries.find { (_, profile) ->
            profile.tenantDomain
                ?.removePrefix("https://")
                ?.removePrefix("http://")
                ?.trimEnd('/') == normalizedUrl
        }?.key
    }
}
