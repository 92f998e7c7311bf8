/*
 * Wraps HTTP access to a remote service and manages the access tokens used for it. The nested
 * HttpClient joins a base URL, a path and optional query pairs, then sends JSON requests carrying
 * a bearer token read from a provider on every call. It returns the raw body for 2xx responses and
 * throws ApiException otherwise, refreshing the token and retrying once on a 401 when it is bound
 * to an environment. The outer class chooses each client's base URL, token source and environment
 * in createHttpClient, then parses responses with Gson for login, git listings, portal
 * environments and exchange codes. Token checks and updates read and write tokens through
 * projectService.authService; updates run as a background task that reports results on the UI
 * thread.
 */
package com.garrorio.intellij.plugins.icomposer.common

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.garrorio.intellij.plugins.icomposer.services.IComposerProjectService
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Holds no request state of its own: every public call builds a fresh HttpClient from the current
 * config, so changes to settings take effect on the next call.
 */
class ApiClient(private val projectService: IComposerProjectService) {
    private val gson = Gson()

    companion object {
        private val LOG = Logger.getInstance(ApiClient::class.java)
        const val USER_AGENT_HEADER_VALUE = "iComposer plugin"
    }

    /**
     * Carries the HTTP status and the raw body so callers can inspect both; the message embeds
     * them, e.g. status 404 with body "nf" gives "API request failed with status 404: nf".
     */
    class ApiException(val statusCode: Int, val responseBody: String) : Exception("API request failed with status $statusCode: $responseBody")

    /**
     * A null environment turns off the 401 refresh-and-retry path in execute; createHttpClient
     * passes null whenever a fixed token was supplied.
     */
    class HttpClient(
        private val baseUrl: String,
        private val tokenProvider: () -> String?,
        private val projectService: IComposerProjectService,
        private val environment: Environment?
    ) {
        private val gson = Gson()
        /**
         * Connect waits up to 60 seconds and reads up to 300 seconds, so a slow server blocks the
         * calling thread for as long as five minutes per attempt.
         */
        private val httpClient = OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
            .build()

        /**
         * Request and response details are logged only while the JVM system property
         * icomposer.debug is exactly "true".
         */
        fun get(path: String, params: Map<String, String>? = null): String {
            val url = buildUrl(path, params)

            if (System.getProperty("icomposer.debug") == "true") {
                projectService.log("REQUEST: GET $url")
            }

            return execute("GET", url, null)
        }

        /**
         * A null body is sent as an empty JSON POST body by buildRequest rather than being
         * omitted.
         */
        fun post(path: String, body: Any?): String {
            val url = buildUrl(path)

            if (System.getProperty("icomposer.debug") == "true") {
                projectService.log("REQUEST: POST $url")
                if (body != null) {
                    projectService.log("Request Body: ${gson.toJson(body)}")
                }
            }

            // The body is serialized a second time here even when it was already serialized for
            // the debug log, so the logged text and the sent text come from separate toJson calls.
            val bodyString = if (body != null) gson.toJson(body) else null
            return execute("POST", url, bodyString)
        }

        /**
         * Same as the two-argument post, but also appends the query pairs to the URL.
         */
        fun post(path: String, params: Map<String, String>? = null, body: Any?): String {
            val url = buildUrl(path, params)

            if (System.getProperty("icomposer.debug") == "true") {
                projectService.log("REQUEST: POST $url")
                if (body != null) {
                    projectService.log("Request Body: ${gson.toJson(body)}")
                }
            }

            val bodyString = if (body != null) gson.toJson(body) else null
            return execute("POST", url, bodyString)
        }

        private fun buildUrl(path: String, params: Map<String, String>? = null): String {
            // Trimming both sides keeps exactly one slash at the join, e.g. base "host/" and path
            // "/cas/get-token" give "host/cas/get-token".
            val baseUrlWithoutTrailingSlash = baseUrl.trimEnd('/')
            val pathWithoutLeadingSlash = path.trimStart('/')
            val url = "$baseUrlWithoutTrailingSlash/$pathWithoutLeadingSlash"

            // Pairs are joined as key=value with "&" in the map's iteration order; an empty map
            // adds no "?" at all, while a pair with an empty value such as status="" still yields
            // "?status=".
            return if (params != null && params.isNotEmpty()) {
                val queryString = params.entries.joinToString("&") { (key, value) ->
                    "$key=$value"
                }
                "$url?$queryString"
            } else {
                url
            }
        }

        /**
         * The JSON Content-Type and Accept headers and the User-Agent are added for GET as well as
         * POST.
         */
        private fun buildRequest(url: String, method: String, bodyString: String?): Request {
            val builder = Request.Builder()
                .url(url)
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json")
                .addHeader("User-Agent", ApiClient.USER_AGENT_HEADER_VALUE)

            // The provider is invoked on every request, so a retry after a token refresh picks up
            // the new token; a null or blank token means no Authorization header is sent.
            val token = tokenProvider()?.takeIf { it.isNotBlank() }
            if (token != null) {
                builder.addHeader("Authorization", "Bearer $token")
            }

            // Only POST and GET are distinguished; any other method string is sent as GET.
            return if (method.equals("POST", ignoreCase = true)) {
                val mediaType = "application/json".toMediaType()
                // A missing body becomes an empty string so the POST still carries a request body
                // with the JSON media type.
                val requestBody = (bodyString ?: "").toRequestBody(mediaType)
                builder.method("POST", requestBody).build()
            } else {
                builder.get().build()
            }
        }

        /**
         * attempt starts at 1 and is 2 only on the single retry after a 401, which stops any
         * further refresh.
         */
        private fun execute(method: String, url: String, bodyString: String?, attempt: Int = 1): String {
            val startTime = System.currentTimeMillis()
            val request = buildRequest(url, method, bodyString)

            // use closes the response on every path, including the throws below; the returns
            // inside the lambda leave execute directly.
            return httpClient.newCall(request).execute().use { response ->
                val statusCode = response.code
                // The body is read once into a string before branching, so both the success value
                // and the exception text use the same content; a missing body counts as "".
                val responseBody = response.body?.string() ?: ""
                val responseTime = System.currentTimeMillis() - startTime

                if (System.getProperty("icomposer.debug") == "true") {
                    projectService.log("RESPONSE: Status: $statusCode, Response time: ${responseTime}ms")
                }

                // Any status from 200 to 299 is success, and the body is returned unparsed for the
                // caller to decode.
                if (statusCode in 200..299) {
                    if (System.getProperty("icomposer.debug") == "true") {
                        projectService.log("Response Data: $responseBody")
                    }
                    return@use responseBody
                } else {
                    if (System.getProperty("icomposer.debug") == "true") {
                        projectService.log("Error Response: $responseBody")
                    }

                    // Only a 401 is retried; every other non-2xx status falls through to the
                    // ApiException below.
                    if (statusCode == 401) {
                        val env = environment
                        // The retry needs a known environment to refresh, and attempt == 1 limits
                        // it to one retry per original call.
                        if (env != null && attempt == 1) {
                            projectService.log("Received $statusCode for $env request. Refreshing token and retrying once...")
                            // retrying separates a failure of the refresh itself, which is wrapped
                            // below, from a failure of the retried request, which is rethrown as
                            // is.
                            var retrying = false
                            return try {
                                val authService = projectService.authService
                                authService.invalidate(env)
                                authService.refreshTokenBlocking(env)
                                // The retry's own failure passes through unchanged.
                                retrying = true
                                execute(method, url, bodyString, attempt = attempt + 1)
                            } catch (refreshEx: Exception) {
                                // An exception from the retried execute, such as a second 401
                                // ApiException, reaches this catch and is rethrown unchanged.
                                if (retrying) throw refreshEx
                                projectService.log("Token refresh failed for $env: ${refreshEx.message}")
                                // A blank 401 body is replaced so the message stays readable, e.g.
                                // an empty body and a refresh error "timeout" give
                                // ApiException(401, "Token refresh failed (refresh error:
                                // timeout)").
                                val finalBody = responseBody.ifBlank { "Token refresh failed" }
                                throw ApiException(statusCode, "$finalBody (refresh error: ${refreshEx.message})")
                            }
                        }
                    }

                    throw ApiException(statusCode, responseBody)
                }
            }
        }
    }

    // Without a URL, the URL of the given environment (Test by default) is used
    fun createHttpClient(clientURL: String?, clientToken: String?, environmentOverride: Environment? = null): HttpClient {
        // Picks the base URL by priority: an explicit clientURL, then the URL of
        // environmentOverride, then the Test URL; a non-null but blank clientURL is still chosen
        // and then fails the check below.
        val config = projectService.getConfig()
        val baseUrl = when {
            clientURL != null -> clientURL
            environmentOverride != null -> when (environmentOverride) {
                Environment.MC -> config.mcUrl
                Environment.TEST -> config.testUrl
            }
            else -> config.testUrl
        }

        // Fails fast when the chosen URL is missing, so no request is built against an empty host.
        if (baseUrl.isNullOrBlank()) {
            throw IllegalStateException("Base URL is not configured. Please update settings and try again.")
        }

        // Without an override, the environment is inferred only when the base URL equals one of
        // the two configured URLs exactly; any other URL leaves it null.
        val resolvedEnvironment = environmentOverride ?: when (baseUrl) {
            config.mcUrl -> Environment.MC
            config.testUrl -> Environment.TEST
            else -> null
        }

        // A given token is used as is, even when empty; otherwise a known environment lets
        // authService supply a valid token on each request; with neither, the provider yields ""
        // and no Authorization header is sent.
        val tokenProvider: () -> String? = if (clientToken != null) {
            { clientToken }
        } else if (resolvedEnvironment != null) {
            { projectService.authService.getValidTokenBlocking(resolvedEnvironment) }
        } else {
            { "" }
        }
        // A caller-supplied token cannot be refreshed here, so the environment is passed on only
        // when the token comes from authService, which is what enables the 401 retry.
        val allowAuthRetry = clientToken == null
        return HttpClient(
            baseUrl = baseUrl,
            tokenProvider = tokenProvider,
            projectService = projectService,
            environment = if (allowAuthRetry) resolvedEnvironment else null
        )
    }

    /**
     * Logs in with the configured tenant, user name and password of the given environment and
     * returns the parsed TokenResponse, or null when the URL is empty or the request or parsing
     * fails.
     */
    fun getToken(url: String?, environment: Environment = Environment.MC): TokenResponse? {
        val config = projectService.getConfig()
        if (url.isNullOrEmpty()) {
            return null
        }
        // The user source id depends only on substrings of the URL: containing any of the four
        // listed fragments yields "mo", anything else "platform".
        val userSourceId = if (url.contains("mc") || url.contains("ebaoli") || url.contains("ebaogi") || url.contains("portal-gw")) {
            "mo"
        } else {
            "platform"
        }

        // Passing "" rather than null keeps the token provider from calling authService, sends no
        // Authorization header and disables the 401 retry, so a failing login cannot loop back
        // into token refresh.
        val client = createHttpClient(url, "") // this should not need token

        val tenantCode = when (environment) {
            Environment.MC -> config.mcTenantCode
            Environment.TEST -> config.testTenantCode
        }
        val username = when (environment) {
            Environment.MC -> config.mcUserName
            Environment.TEST -> config.testUserName
        }
        val password = when (environment) {
            Environment.MC -> config.mcUserPassword
            Environment.TEST -> config.testUserPassword
        }

        val body = mapOf(
            "tenant_code" to tenantCode,
            "username" to username,
            "password" to password,
            "user_source_id" to userSourceId,
            "token_type" to "oauth2"
        )

        // Failures are shown as a notification and become null, so callers check for null and do
        // not catch exceptions.
        return try {
            val response = client.post("/cas/get-token", body)
            gson.fromJson(response, TokenResponse::class.java)
        } catch (e: Exception) {
            projectService.showErrorNotification("Failed to get token", e)
            null
        }
    }

    /**
     * Returns null without any request when the URL or token is null or empty, and also when the
     * call or parse fails, after a notification.
     */
    fun showGitRepos(
        url: String?,
        token: String?
    ): Map<String, String>? {
        if (url.isNullOrEmpty()) {
            return null
        }
        if (token.isNullOrEmpty()) {
            return null
        }

        return try {
            val client = createHttpClient(url, token)
            val response = client.get("/platform/dataio-gateway/git/v1/showGitRepos")
            // Gson decodes the JSON object into a generic map; the cast to String values is not
            // checked element by element.
            gson.fromJson(response, Map::class.java) as Map<String, String>?
        } catch (e: Exception) {
            projectService.showErrorNotification("Failed to get git repositories", e)
            null
        }
    }

    /**
     * All three inputs must be non-empty, otherwise null is returned with no request and no
     * notification.
     */
    fun showGitBranches(
        url: String?,
        token: String?,
        repositoryUrl: String?
    ): List<String>? {
        if (url.isNullOrEmpty()) {
            return null
        }
        if (token.isNullOrEmpty()) {
            return null
        }
        if (repositoryUrl.isNullOrEmpty()) {
            return null
        }

        return try {
            val client = createHttpClient(url, token)
            // The repository URL becomes the repository query parameter, e.g.
            // "/platform/dataio-gateway/git/v1/showGitBranch?repository=" followed by the value as
            // given.
            val params = mapOf("repository" to repositoryUrl)
            val response = client.get("/platform/dataio-gateway/git/v1/showGitBranch", params)
            gson.fromJson(response, List::class.java) as List<String>?
        } catch (e: Exception) {
            projectService.showErrorNotification("Failed to get git branches", e)
            null
        }
    }

    /**
     * Unlike the git calls, this one throws: a blank token raises IllegalArgumentException and
     * HTTP or parse failures propagate to the caller.
     */
    fun fetchPortalEnvs(mcToken: String): List<PortalEnv> {
        if (mcToken.isBlank()) {
            throw IllegalArgumentException("mcToken is blank")
        }

        val client = createHttpClient("https://portal.example", mcToken)
        // An empty status value is still sent, producing "status=" in the query string.
        val params = mapOf("status" to "")

        val response = client.get("/api/eBao/1.0/ops/env", params)
        val envArray = gson.fromJson(response, Array<PortalEnv>::class.java)

        // An empty response body makes Gson return null, which is turned into an empty list here.
        return envArray?.toList() ?: emptyList()
    }

    /**
     * Posts to the prepare endpoint and reads data.exchange_code from the JSON reply; any missing
     * field or exception is logged and results in null, so this never throws.
     */
    suspend fun getExchangeCode(url: String, token: String?): String? {
        try {
            // Pick target host env based on the provided URL
            val config = projectService.getConfig()
            // Matching the URL against the configured MC and Test URLs lets a call without a token
            // fetch one from authService and use the 401 retry; with a token given, the retry
            // stays off.
            val targetEnv = when (url) {
                config.mcUrl -> Environment.MC
                config.testUrl -> Environment.TEST
                else -> null
            }

            val client = createHttpClient(url, token, targetEnv)
            val response = client.post("/cas/oauth2.0/v2/prepare", null)
            val jsonResponse = gson.fromJson(response, JsonObject::class.java)

            // Both the data object and its exchange_code member must be present; a reply without
            // them is logged whole and yields null.
            return if (jsonResponse.has("data") && jsonResponse.getAsJsonObject("data").has("exchange_code")) {
                jsonResponse.getAsJsonObject("data").get("exchange_code").asString
            } else {
                projectService.log("Failed to get exchange code: $jsonResponse")
                null
            }
        } catch (e: Exception) {
            projectService.log("Failed to get exchange code: ${e.message}")
            return null
        }
    }

    /**
     * A token counts as valid exactly when the server issues an exchange code for it; an empty URL
     * or token is invalid without any request.
     */
    suspend fun validateToken(url: String?, token: String?): Boolean {
        if (url.isNullOrEmpty() || token.isNullOrEmpty()) {
            return false
        }

        return try {
            // Try to get exchange code using the token to validate it
            val exchangeCode = getExchangeCode(url, token)
            exchangeCode != null
        } catch (e: Exception) {
            projectService.log("Token validation failed for URL: $url - ${e.message}")
            false
        }
    }

    /**
     * Decides per environment whether a token must be fetched again, from the cached CLI tokens
     * and a live check against the server.
     */
    suspend fun checkTokensStatus(): TokenUpdateStatus {
        val config = projectService.getConfig()
        val authService = projectService.authService


        val mcToken = authService.peekValidCliToken(Environment.MC)
        // An empty Test URL means Test is not configured, so its token is not even looked up.
        val testToken = if (config.testUrl.length > 0) authService.peekValidCliToken(Environment.TEST) else null

        projectService.log("Checking token status - MC URL: '${config.mcUrl}', MC Token: '${if (mcToken.isNullOrEmpty()) "empty" else "***"}'")
        projectService.log("Test URL: '${config.testUrl}', Test Token: '${if (testToken.isNullOrEmpty()) "empty" else "***"}'")

        // A missing MC token needs updating without a request; a present one needs updating when
        // validateToken returns false.
        val needUpdateMc = if (mcToken.isNullOrEmpty()) {
            projectService.log("MC token is empty, needs update")
            true
        } else {
            projectService.log("MC token exists, validating...")
            !validateToken(config.mcUrl, mcToken)
        }

        // With no Test URL the Test token never needs updating; e.g. empty Test URL and a valid MC
        // token give TokenUpdateStatus(false, false).
        val needUpdateTest = if (config.testUrl.length <= 0) {
            projectService.log("Test environment not configured, skipping test token validation")
            false
        } else if (testToken.isNullOrEmpty()) {
            projectService.log("Test token is empty, needs update")
            true
        } else {
            projectService.log("Test token exists, validating...")
            !validateToken(config.testUrl, testToken)
        }

        projectService.log("Token validation result - MC valid: ${!needUpdateMc}, Test valid: ${!needUpdateTest}")
        projectService.log("Need update - MC: $needUpdateMc, Test: $needUpdateTest")

        return TokenUpdateStatus(needUpdateMc, needUpdateTest)
    }

    /**
     * True when either environment needs a new token.
     */
    suspend fun shouldUpdateTokens(): Boolean {
        val tokenStatus = checkTokensStatus()
        return tokenStatus.needUpdateMc || tokenStatus.needUpdateTest
    }

    /**
     * Runs the logins in a background task so the UI thread never waits on the network; the flags
     * choose which environments are refreshed.
     */
    fun updateTokensSelectively(updateMc: Boolean, updateTest: Boolean) {
        // A null project and a false canBeCancelled flag make this an application-level task that
        // the user cannot cancel.
        val task = object : Task.Backgroundable(null, "Updating IComposer Tokens", false) {
            override fun run(indicator: ProgressIndicator) {
                indicator.isIndeterminate = true
                val config = projectService.getConfig()
                val authService = projectService.authService

                try {
                    var mcPersisted = false
                    var testPersisted = false

                    // Update MC token if needed
                    val mcTokenFuture = if (updateMc) {
                        indicator.text = "Getting MC token..."
                        // The two logins run concurrently on the common fork-join pool; a login
                        // that fails or whose authResult and auth_result are both not true
                        // completes with null instead of failing the future.
                        CompletableFuture.supplyAsync {
                            try {
                                val mcTokenResponse = getToken(config.mcUrl, Environment.MC)
                                if (mcTokenResponse != null && (mcTokenResponse.authResult == true || mcTokenResponse.auth_result == true)) mcTokenResponse else {
                                    projectService.log("Failed to authenticate MC token: ${mcTokenResponse?.message ?: mcTokenResponse?.err_code ?: "Unknown error"}")
                                    null
                                }
                            } catch (e: Exception) {
                                projectService.log("Failed to update MC token: ${e.message}")
                                null
                            }
                        }
                    } else CompletableFuture.completedFuture(null)

                    // Update Test token if needed and configured
                    val testTokenFuture = if (updateTest) {
                        // Test is only refreshed when its URL, tenant code, user name and password
                        // are all non-empty; otherwise the future completes with null at once.
                        val canUpdateTest = config.testUrl.isNotEmpty() && config.testTenantCode.isNotEmpty() &&
                                config.testUserName.isNotEmpty() && config.testUserPassword.isNotEmpty()

                        if (canUpdateTest) {
                            indicator.text = "Getting Test token..."
                            CompletableFuture.supplyAsync {
                                try {
                                    val testTokenResponse = getToken(config.testUrl, Environment.TEST)
                                    if (testTokenResponse != null && (testTokenResponse.authResult == true || testTokenResponse.auth_result == true)) testTokenResponse else {
                                        projectService.log("Failed to authenticate Test token: ${testTokenResponse?.message ?: testTokenResponse?.err_code ?: "Unknown error"}")
                                        null
                                    }
                                } catch (e: Exception) {
                                    projectService.log("Failed to update Test token: ${e.message}")
                                    null
                                }
                            }
                        } else {
                            projectService.log("Test token update skipped: missing required test configuration")
                            CompletableFuture.completedFuture(null)
                        }
                    } else CompletableFuture.completedFuture(null)

                    // Wait for both token requests to complete
                    val mcTokenResponse = mcTokenFuture.get()
                    // Both get calls block this background thread until the futures finish; the
                    // futures swallow their own errors, so these normally just yield a response or
                    // null.
                    val testTokenResponse = testTokenFuture.get()

                    // A token is persisted only when its response carries a non-blank
                    // access_token; otherwise the flag stays false and the failure is reported
                    // below.
                    if (updateMc) {
                        val mcToken = mcTokenResponse?.access_token
                        mcPersisted = if (!mcToken.isNullOrBlank()) {
                            authService.persistTokenBlocking(
                                Environment.MC,
                                mcToken,
                                mcTokenResponse?.expire_in
                            )
                        } else {
                            false
                        }
                    }

                    if (updateTest) {
                        // The same completeness test is repeated so a skipped Test update is
                        // neither persisted nor reported as a failure.
                        val canUpdateTest = config.testUrl.isNotEmpty() && config.testTenantCode.isNotEmpty() &&
                                config.testUserName.isNotEmpty() && config.testUserPassword.isNotEmpty()
                        if (canUpdateTest) {
                            val testToken = testTokenResponse?.access_token
                            testPersisted = if (!testToken.isNullOrBlank()) {
                                authService.persistTokenBlocking(
                                    Environment.TEST,
                                    testToken,
                                    testTokenResponse?.expire_in
                                )
                            } else {
                                false
                            }
                        }
                    }

                    // Show result notifications
                    ApplicationManager.getApplication().invokeLater {
                        // Notifications are posted on the UI thread after persistence finished;
                        // each requested and configured environment gets exactly one success or
                        // error message.
                        if (updateMc) {
                            if (mcPersisted) {
                                projectService.showNotification("MC token updated successfully")
                                projectService.log("MC token updated successfully")
                            } else {
                                projectService.showErrorNotification("Failed to update MC token")
                                projectService.log("Failed to update MC token")
                            }
                        }
                        if (updateTest) {
                            val canUpdateTest = config.testUrl.isNotEmpty() && config.testTenantCode.isNotEmpty() &&
                                    config.testUserName.isNotEmpty() && config.testUserPassword.isNotEmpty()
                            if (canUpdateTest) {
                                if (testPersisted) {
                                    projectService.showNotification("Test token updated successfully")
                                    projectService.log("Test token updated successfully")
                                } else {
                                    projectService.showErrorNotification("Failed to update Test token")
                                    projectService.log("Failed to update Test token")
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Only errors outside the futures, such as from persisting, reach here and
                    // produce one general error notification.
                    projectService.showErrorNotification("Failed to update tokens", e)
                }
            }
        }
        ProgressManager.getInstance().run(task)
    }

    /**
     * Refreshes both environments, with Test still skipped when its configuration is incomplete.
     */
    fun updateTokens() {
        updateTokensSelectively(true, true)
    }

    /**
     * Fetches and persists MC and, when configured, Test tokens in the caller's coroutine, then
     * notifies success; any failure is passed to handleApiError and rethrown to the caller.
     */
    internal suspend fun setToken() {
        val config = projectService.getConfig()
        try {
            // The flag is set before any request, so it stays true even when the update below
            // fails.
            projectService.hasTipToken = true
            val mcTokenResponse = getToken(config.mcUrl, Environment.MC)
            // Both tokens are fetched before either is checked. If either fails authentication,
            // nothing is persisted, so MC is not saved when only Test fails. Without a Test URL only
            // MC is fetched and persisted.
            val testTokenResponse = if (config.testUrl.isEmpty()) null else getToken(config.testUrl, Environment.TEST)

            // Authentication succeeds when either authResult or auth_result is true; a null
            // response, for example after a failed request in getToken, counts as failure.
            if (mcTokenResponse == null || (mcTokenResponse.authResult != true && mcTokenResponse.auth_result != true)) {
                throw Exception("MC token authentication failed: ${mcTokenResponse?.message ?: mcTokenResponse?.err_code ?: "Unknown error"}")
            }
            val mcTokenValue = mcTokenResponse.access_token ?: ""

            // The Test check applies only when a Test URL is configured; with none, a null Test
            // response is expected and allowed.
            if (config.testUrl.isNotEmpty() && (testTokenResponse == null || (testTokenResponse.authResult != true && testTokenResponse.auth_result != true))) {
                throw Exception("Test token authentication failed: ${testTokenResponse?.message ?: testTokenResponse?.err_code ?: "Unknown error"}")
            }
            val testTokenValue = testTokenResponse?.access_token ?: ""

            val service = projectService.authService
            val mcPersisted = service.persistTokenBlocking(Environment.MC, mcTokenValue, mcTokenResponse.expire_in)
            // A null Test response, which here means Test is not configured, counts as persisted,
            // so MC alone can satisfy the success check.
            val testPersisted = testTokenResponse == null || service.persistTokenBlocking(Environment.TEST, testTokenValue, testTokenResponse.expire_in)

            // Both persists must report true; otherwise an exception is raised and handled like
            // any authentication error.
            if (mcPersisted && testPersisted) {
                projectService.showNotification("Update Token Success")
            } else {
                throw Exception("Failed to persist refreshed tokens to CLI cache")
            }
        } catch (error: Exception) {
            // Errors are reported through the project service first and then rethrown so the
            // caller also sees the failure.
            handleApiError(error)
            throw error
        }
    }

    /**
     * Shows the action group registered under actionId as a popup menu over the active editor; an
     * unknown id does nothing, and an action that is not a group only produces an error
     * notification.
     */
    fun runAction(actionId: String, project: Project) {
        val actionManager = ActionManager.getInstance()
        val action = actionManager.getAction(actionId)

        if (action == null) {
            return
        }

        if (action !is ActionGroup) {
            projectService.showErrorNotification("Action '$actionId' is not an ActionGroup.")
            return
        }

        // Get the currently selected file editor to provide context for the action.
        val fileEditorManager = FileEditorManager.getInstance(project)
        val selectedEditor = fileEditorManager.selectedEditor
        // The data context comes from the selected editor's component, or from a null component
        // when no editor is open.
        val dataContext = DataManager.getInstance().getDataContext(selectedEditor?.component)

        // The popup is built and shown later on the UI thread, so this method can be called from
        // any thread.
        ApplicationManager.getApplication().invokeLater {
            val popupMenu = actionManager.createActionPopupMenu("mainMenu", action)

            // Show the popup menu relative to the current editor.
            selectedEditor?.component?.let {
                // The menu opens at the top-left corner of the editor component; without a
                // selected editor only an error notification is shown.
                popupMenu.component.show(it, 0, 0)
            } ?: run {
                projectService.showErrorNotification("No active editor found to display the menu.")
            }
        }
    }

    /**
     * Forwards to the project service, which decides how to present the error; noShowMessage is
     * passed through unchanged.
     */
    internal suspend fun handleApiError(error: Throwable, noShowMessage: Boolean = false) {
        projectService.handleApiError(error, noShowMessage)
    }
}
