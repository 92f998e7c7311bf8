package com.garrorio.intellij.plugins.icomposer.services

import com.google.gson.Gson
import com.garrorio.intellij.plugins.icomposer.common.ApiClient
import com.garrorio.intellij.plugins.icomposer.common.Environment
import com.intellij.openapi.progress.ProgressIndicator
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Streams responses from the AI chat endpoint using server-sent events.
 */
class AiChatService(
    private val projectService: IComposerProjectService
) {
    companion object {
        const val DEFAULT_CHAT_URL =
            "https://portal.example/api/mo-re/ai-qa-service/aiqa/api/chat"
    }

    data class ChatMessage(
        val role: String,
        val content: String
    )

    /**
     * Gson uses the property names as JSON keys, so llm_code is sent under exactly that name.
     */
    data class ChatRequest(
        val query: String,
        val messages: List<ChatMessage>,
        val temperature: Double,
        val llm_code: String
    )

    private val gson = Gson()
    /**
     * A read timeout of zero disables the per-read limit, so a slow or long event stream is never
     * cut off between chunks. Only the 30-second connect phase is bounded.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .build()

    /**
     * Sends a chat request to the AI Chat API and streams the response.
     *
     * The method automatically handles 401 responses by invalidating cached tokens,
     * refreshing them via [AuthService.refreshTokenBlocking], and retrying once.
     * 
     * @param request The chat request to send
     * @param tokenOverride Optional token override
     * @param endpoint The chat API endpoint (defaults to DEFAULT_CHAT_URL)
     * @param indicator Optional progress indicator for cancellation support
     * @param onChunk Callback invoked for each streamed chunk
     */
    suspend fun chatStream(
        request: ChatRequest,
        tokenOverride: String? = null,
        endpoint: String = DEFAULT_CHAT_URL,
        indicator: ProgressIndicator? = null,
        onChunk: (String) -> Unit
    ): String =
        withContext(Dispatchers.IO) {
            val config = projectService.getConfig()
            /**
             * With an empty mcUrl, a relative endpoint is used as the bare path.
             */
            val base = if (config.mcUrl.isNotEmpty()) config.mcUrl else ""
            // Use override token or fetch/refresh token proactively
            val initialToken = if (!tokenOverride.isNullOrBlank()) {
                tokenOverride
            } else {
                projectService.authService.ensureValidToken(Environment.MC)
            }
            
            // The endpoint parameter may be either a full URL or a relative path.
            // If it's not an absolute URL, we prepend the MC base URL.
            val url = if (endpoint.startsWith("http://") || endpoint.startsWith("https://")) {
                endpoint
            } else {
                "$base$endpoint"
            }
            
            // Log the request initiation
            val authMode = if (initialToken.isNullOrBlank()) "none" else "bearer"
            val payload = gson.toJson(request)
            projectService.log("AI chat request -> $url auth=$authMode body=$payload")
            
            /**
             * Starting at attempt 1 is what allows the single 401 retry.
             */
            executeStreamingRequest(request, url, tokenOverride, indicator, onChunk, initialToken, attemptNumber = 1)
        }
    
    /**
     * Executes the streaming request with the given token and handles retry logic.
     * 
     * @param indicator Optional progress indicator for cancellation support
     */
    private fun executeStreamingRequest(
        request: ChatRequest,
        url: String,
        tokenOverride: String?,
        indicator: ProgressIndicator?,
        onChunk: (String) -> Unit,
        requestToken: String?,
        attemptNumber: Int
    ): String {
        // The payload is serialized and the request rebuilt on each attempt, because a retry needs
        // a fresh request carrying the new token.
        val payload = gson.toJson(request)
        val mediaType = "application/json".toMediaType()
        val body = payload.toRequestBody(mediaType)

        val requestBuilder = Request.Builder()
            .url(url)
            .addHeader("Content-Type", "application/json")
            .addHeader("Accept", "text/event-stream, application/json")
            .addHeader("User-Agent", ApiClient.USER_AGENT_HEADER_VALUE)
            .post(body)

        if (!requestToken.isNullOrBlank()) {
            requestBuilder.addHeader("Authorization", "Bearer $requestToken")
        }

        val httpRequest = requestBuilder.build()
        val call = httpClient.newCall(httpRequest)

        try {
            call.execute().use { response ->
                if (!response.isSuccessful) {
                    val code = response.code
                    // The body is read up front so the error message can include it, whether or
                    // not a retry follows.
                    val bodyText = response.body?.string().orEmpty()
                    
                    // Check for 401 authentication error and retry once with fresh token
                    if (code == 401 && attemptNumber == 1 && tokenOverride.isNullOrBlank()) {
                        // Check for cancellation before retry
                        if (indicator?.isCanceled == true) {
                            throw java.util.concurrent.CancellationException("AI chat streaming cancelled by user")
                        }
                        
                        // This retry runs only on the first attempt and only when no override
                        // token was given. A 401 on attempt 2, or with an override, falls through
                        // to the plain error below.
                        projectService.log("AI chat received $code. Attempting to refresh token and retry...")
                        var retrying = false
                        try {
                            // Invalidate the cached token for MC environment
                            val authService = projectService.authService
                            authService.invalidate(Environment.MC)
                            
                            // Get a fresh token
                            val newToken = authService.refreshTokenBlocking(Environment.MC)
                            
                            // Check for cancellation before retry
                            if (indicator?.isCanceled == true) {
                                throw java.util.concurrent.CancellationException("AI chat streaming cancelled by user")
                            }
                            
                            projectService.log("Token refreshed successfully. Retrying AI chat request...")
                            
                            // Retry with the new token; its own failure passes through unchanged
                            retrying = true
                            return executeStreamingRequest(
                                request = request,
                                url = url,
                                tokenOverride = tokenOverride,
                                indicator = indicator,
                                onChunk = onChunk,
                                requestToken = newToken,
                                attemptNumber = 2
                            )
                        } catch (ce: java.util.concurrent.CancellationException) {
                            // This is rethrown so a cancellation is not caught by the generic
                            // handler below and reported as an authentication failure.
                            throw ce
                        } catch (refreshEx: Exception) {
                            if (retrying) throw refreshEx
                            projectService.log("Token refresh failed: ${refreshEx.message}")
                            // Throw an authentication error that includes the original response
                            val message = if (bodyText.length > 2000) {
                                "${bodyText.take(2000)}... (truncated ${bodyText.length - 2000} chars)"
                            } else {
                                bodyText
                            }
                            throw ApiClient.ApiException(
                                code,
                                "Authentication failed (HTTP $code). Original response: $message. " +
                                "Token refresh error: ${refreshEx.message}"
                            )
                        }
                    }
                    
                    // Long error bodies are cut to 2000 characters. For example, a 2500-character
                    // body keeps its first 2000 characters plus "(truncated 500 chars)".
                    val message = if (bodyText.length > 2000) {
                        "${bodyText.take(2000)}... (truncated ${bodyText.length - 2000} chars)"
                    } else {
                        bodyText
                    }
                    
                    // Add context about retry if this was a retry attempt
                    val errorMessage = if (attemptNumber > 1) {
                        "AI chat request failed after token refresh (HTTP $code): $message"
                    } else {
                        "AI chat request failed (HTTP $code): $message"
                    }
                    throw ApiClient.ApiException(code, errorMessage)
                }

                val responseBody = response.body ?: throw IllegalStateException(
                    "Empty response body from AI chat endpoint"
                )
                val source = responseBody.source()
                val collected = StringBuilder()
                var receivedContent = false

                while (true) {
                    // Check for cancellation during streaming
                    if (indicator?.isCanceled == true) {
                        // Cancelling the call closes the open connection before control leaves the
                        // blocking read loop.
                        call.cancel()
                        throw java.util.concurrent.CancellationException("AI chat streaming cancelled by user")
                    }
                    
                    // A null line means the stream has ended, which finishes the loop the same way
                    // "[DONE]" does.
                    val line = source.readUtf8Line() ?: break
                    // Server-sent event lines carry a "data:" prefix, which is stripped along with
                    // the whitespace after it. Lines without the prefix, such as a plain JSON
                    // body, pass through unchanged.
                    val raw = if (line.startsWith("data:")) {
                        line.removePrefix("data:").trimStart()
                    } else {
                        line
                    }

                    // Log all incoming chunks
                    if (raw.isNotEmpty()) {
                        // Every non-empty line is logged before the "[DONE]" check, so the
                        // sentinel itself also appears in the log.
                        projectService.log("AI chunk: $raw")
                    }

                    // Blank lines separate events in the stream, so they are skipped rather than
                    // appended.
                    if (raw.isEmpty()) {
                        continue
                    }
                    // The "[DONE]" sentinel ends the loop before end of stream. Any lines after it
                    // are never read or delivered.
                    if (raw == "[DONE]") {
                        break
                    }
                    // Chunks are concatenated with no separator. For example, "Hel" and "lo" are
                    // returned as "Hello".
                    collected.append(raw)
                    receivedContent = true
                    onChunk(raw)
                }

                // A successful status whose stream held only blank lines or "[DONE]" is still
                // treated as a failure.
                if (!receivedContent) {
                    throw IllegalStateException("AI streaming returned no content")
                }
                return collected.toString()
            }
        } catch (e: Exception) {
            // Any failure, including one thrown from the nested retry, cancels this call before
            // propagating.
            call.cancel()
            throw e
        }
    }
}
