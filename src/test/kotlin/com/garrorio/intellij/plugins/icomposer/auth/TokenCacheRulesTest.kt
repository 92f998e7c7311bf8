package com.garrorio.intellij.plugins.icomposer.auth

import com.garrorio.intellij.plugins.icomposer.IdeFixture
import com.garrorio.intellij.plugins.icomposer.common.ApiClient
import com.garrorio.intellij.plugins.icomposer.common.Environment
import com.garrorio.intellij.plugins.icomposer.services.IComposerProjectService
import com.garrorio.intellij.plugins.icomposer.settings.IComposerSettingsState
import com.garrorio.intellij.plugins.icomposer.settings.PasswordManager
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

class TokenCacheRulesTest {
    /**
     * Same pattern as CliProfile's create_time, in UTC.
     */
    private val time = DateTimeFormatter.ofPattern("yyyyMMdd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC)
    private val portal = "aws_sg_garrorio_portal"

    private fun service(ide: IdeFixture) = ide.project.getService(IComposerProjectService::class.java)

    /** A profile as the CLI writes it into cache.json, created [age] seconds ago with a [lifetime] in seconds. */
    private fun profile(name: String, env: String, token: String, age: Long, lifetime: Long, source: String = "auto_login", domain: String = "") =
        """"$name":{"env":"$env","access_token":"$token","create_time":"${time.format(Instant.now().minusSeconds(age))}",""" +
            """"expires_in":$lifetime,"source":"$source","tenant_domain":"$domain"}"""

    private fun IdeFixture.cache(vararg profiles: String) = file(".garrorio/cache/garrorio-auth/cache.json")
        .apply { parentFile.mkdirs() }.writeText("""{"profiles":{${profiles.joinToString(",")}}}""")

    @Test
    fun `a cached token is served while more than five minutes are left, unless another tool issued it`() =
        IdeFixture(configure = false).use { ide ->
            val cache = service(ide).cliCacheService
            // 3600 - 360 leaves six minutes, above the five-minute margin, so the token is served.
            // The next profile, 3600 - 240, leaves four minutes and gives null.
            ide.cache(profile("portal:DEMO", portal, "six minutes left", age = 3600 - 360, lifetime = 3600))
            assertEquals("six minutes left", cache.getMcToken())
            ide.cache(profile("portal:DEMO", portal, "four minutes left", age = 3600 - 240, lifetime = 3600))
            assertNull(cache.getMcToken())
            // This token expired an hour ago but has source cli instead of auto_login, and it is
            // still expected to be served.
            ide.cache(profile("portal:DEMO", portal, "expired", age = 7200, lifetime = 3600, source = "cli"))
            assertEquals("expired", cache.getMcToken())
        }

    @Test
    fun `the Test profile is found by its URL whatever the scheme or trailing slash, and a new token restarts its lifetime`() =
        IdeFixture(configure = false).use { ide ->
            val cache = service(ide).cliCacheService
            ide.cache(
                profile("dev:DEMO", "imo_kic_garrorio_dev", "old", age = 3500, lifetime = 3600, domain = "https://dev.example.com/"),
                profile("portal:DEMO", portal, "mc", age = 60, lifetime = 3600, domain = "portal.example.com")
            )
            // The stored domain uses https and a trailing slash, while the query uses http and
            // none; they still match. A different host gives null.
            assertEquals("dev:DEMO", cache.findTestProfileName("http://dev.example.com"))
            assertNull(cache.findTestProfileName("http://other.example.com"))
            // The profile is found, but only 100 seconds (3600 - 3500) are left, under the margin,
            // so no token is returned.
            assertNull(cache.getTestToken("http://dev.example.com"))
            // The new token is expected to get a fresh create_time and a full 3600 seconds, while
            // the other fields and the MC profile are kept.
            cache.updateProfileToken("dev:DEMO", "new", 3600)
            assertEquals("new", cache.getTestToken("https://dev.example.com/"))
            assertEquals("mc", cache.getMcToken())
            val saved = ide.file(".garrorio/cache/garrorio-auth/cache.json").readText()
            // The saved file is checked in its pretty-printed form, with a space after each colon,
            // and must keep the profile's domain and env.
            assertTrue(saved.contains("\"tenant_domain\": \"https://dev.example.com/\"") && saved.contains("imo_kic_garrorio_dev"), saved)
        }

    @Test
    fun `sign-in failures name their cause and an invalidated token stays unused until a sign-in succeeds`() = IdeFixture().use { ide ->
        val auth = service(ide).authService
        val settings = IComposerSettingsState.getInstance(ide.project)
        // ensureValidToken is suspend, so these helpers run it blocking. failure expects an
        // IllegalStateException and returns its message.
        fun token(env: Environment = Environment.MC) = runBlocking { auth.ensureValidToken(env) }
        fun failure(env: Environment = Environment.MC) = assertThrows<IllegalStateException> { token(env) }.message!!

        val first = token()
        // A valid token is reused, so a second call returns the same value.
        assertEquals(first, token())
        PasswordManager.storeMcUserPassword(ide.project, "developer", "wrong")
        // invalidate makes the next call sign in again, this time with the wrong stored password.
        auth.invalidate(Environment.MC)
        assertEquals("Token authentication failed for MC: Wrong tenant, user name or password", failure())
        // A repeated call must fail again instead of falling back to the invalidated token.
        assertTrue(failure().startsWith("Token authentication failed for MC"))
        PasswordManager.storeMcUserPassword(ide.project, "developer", "demo123")
        val second = token()
        assertNotEquals(first, second)
        // The token from the successful sign-in is also what peekValidCliToken reports.
        assertEquals(second, auth.peekValidCliToken(Environment.MC))

        // An empty tenant code and an empty Test URL each produce their own message prefix.
        settings.mcTenantCode = ""
        auth.invalidate(Environment.MC)
        assertTrue(failure().startsWith("Credentials for MC environment are incomplete"))
        settings.testUrl = ""
        auth.invalidate(Environment.TEST)
        assertTrue(failure(Environment.TEST).startsWith("Base URL for TEST environment is empty"))
    }

    @Test
    fun `a request refused for its token is sent again with a new one, and the retry's own failure is reported`() = IdeFixture().use { ide ->
        service(ide).authService.getValidTokenBlocking(Environment.MC)
        ide.cache(profile("portal:DEMO", portal, "unknown to the server", age = 60, lifetime = 3600))
        val client = service(ide).apiClient.createHttpClient(null, null, Environment.MC)
        // The save is first refused for its token and sent again with a new one. The retry then
        // fails on the malformed Content, and that 422 is what reaches the caller.
        val error = assertThrows<ApiClient.ApiException> {
            client.post("/platform/rule/v1/flow/restful/save", mapOf("Name" to "Broken", "Content" to "def x = ("))
        }
        assertEquals(422, error.statusCode, error.message)
    }
}
