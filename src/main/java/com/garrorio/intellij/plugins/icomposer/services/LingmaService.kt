/*
 * Fetches shared agent rule text from a server and writes it into several markdown files under the
 * project root. initAgentRules calls fetchAgentRulesContent, which tries the agentRule endpoint
 * and then the legacy lingmaRule endpoint, unwrapping each response through normalizeServerString.
 * The first non-empty result is written identically to every target file. The IDE's virtual file
 * system is then refreshed on the UI thread, and success or failure is reported through the
 * project service. getLingmaRules is an alias for initAgentRules.
 */
package com.garrorio.intellij.plugins.icomposer.services

import com.google.gson.Gson
import com.garrorio.intellij.plugins.icomposer.common.Environment
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFileManager
import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files

class LingmaService(
    private val projectService: IComposerProjectService
) {
    private val gson = Gson()

    companion object {
        private const val AGENT_RULES_ENDPOINT =
            "/platform/api-orchestration-test/v1/flow/AI_Sdk_IDE_extract?extractType=agentRule"
        private const val LEGACY_LINGMA_RULES_ENDPOINT =
            "/platform/api-orchestration-test/v1/flow/AI_Sdk_IDE_extract?extractType=lingmaRule"

        /**
         * Files, relative to the project base path, that receive the shared agent rule content.
         */
        private val AGENT_RULE_TARGET_FILES = listOf("AGENTS.md", "CLAUDE.md", ".claude/CLAUDE.md")
    }

    /**
     * Fetch shared agent rule content from server endpoints with compatibility fallback.
     * Primary endpoint: agentRule; fallback endpoint: legacy lingmaRule.
     */
    private suspend fun fetchAgentRulesContent(): String {
        val config = projectService.getConfig()
        // An empty configured URL is passed to createHttpClient as null.
        val mcUrl = config.mcUrl.takeIf { it.isNotEmpty() }
        val httpClient = projectService.apiClient.createHttpClient(mcUrl, null, Environment.MC)

        val endpoints = listOf(AGENT_RULES_ENDPOINT, LEGACY_LINGMA_RULES_ENDPOINT)
        // Holds only the most recent failure; an empty response does not count as a failure.
        var lastError: Exception? = null

        for (endpoint in endpoints) {
            try {
                projectService.log("Fetching agent rules via endpoint: $endpoint")
                val response = httpClient.get(endpoint)
                val content = normalizeServerString(response).trim()
                // A body that decodes to blank text, or to the word null in any case, counts as no
                // rules, so the next endpoint is tried.
                if (content.isEmpty() || content.equals("null", ignoreCase = true)) {
                    projectService.log("Endpoint returned empty content, trying next fallback endpoint.")
                    continue
                }
                return content
            } catch (e: Exception) {
                lastError = e
                projectService.log("Endpoint failed: $endpoint, reason: ${e.message}")
            }
        }

        // If any endpoint threw, the last caught exception is rethrown, even when a later endpoint
        // was merely empty; only when every endpoint came back empty is an IllegalStateException
        // raised.
        throw lastError ?: IllegalStateException("Agent rule content is empty from all configured endpoints.")
    }

    private fun normalizeServerString(response: String): String {
        return try {
            // A JSON string literal such as "a\nb" decodes to a and b on two lines; input Gson
            // cannot parse as a string goes to the manual path below.
            gson.fromJson(response, String::class.java)
        } catch (_: Exception) {
            // The manual fallback unescapes only quote, newline, carriage return, tab and
            // backslash, in that order, and only when the whole response is wrapped in quotes.
            if (response.startsWith("\"") && response.endsWith("\"")) {
                response.substring(1, response.length - 1)
                    .replace("\\\"", "\"")
                    .replace("\\n", "\n")
                    .replace("\\r", "\r")
                    .replace("\\t", "\t")
                    .replace("\\\\", "\\")
            } else {
                response
            }
        }
    }

    /**
     * Initializes shared agent rule files for common agent ecosystems.
     * Writes to AGENTS.md + CLAUDE.md (+ compatibility .claude/CLAUDE.md) and refreshes VFS.
     */
    suspend fun initAgentRules() {
        try {
            val project = projectService.project
            // A missing base path is thrown inside the try, so it is reported like any other
            // failure.
            val projectBasePath = project.basePath ?: throw IllegalStateException("Project base path not found")

            projectService.log("Fetching agent rules from server...")
            // If the fetch throws, control jumps to the catch below and no file is written.
            val actualContent = fetchAgentRulesContent()

            val writtenFiles = mutableListOf<File>()
            AGENT_RULE_TARGET_FILES.forEach { relativePath ->
                val targetFile = File(projectBasePath, relativePath)
                // Creates the .claude folder when it is absent; for root-level files the parent is
                // the project base path.
                targetFile.parentFile?.let { parent ->
                    if (!parent.exists()) {
                        parent.mkdirs()
                    }
                }

                // Keep plain UTF-8 markdown text with server semantics:
                // - no additional JSON wrapping/escaping
                // - preserves whether the payload itself ends with newline
                Files.writeString(
                    targetFile.toPath(),
                    actualContent,
                    StandardCharsets.UTF_8
                )
                // With default options, Files.writeString creates or truncates each file, so old
                // contents are replaced; if one write throws, files already written stay and the
                // remaining ones are skipped.
                writtenFiles.add(targetFile)
            }

            // The refresh runs later on the UI thread so the IDE sees files written through
            // java.io; a path with no virtual file is skipped.
            ApplicationManager.getApplication().invokeLater {
                writtenFiles.forEach { file ->
                    VirtualFileManager.getInstance().refreshAndFindFileByNioPath(file.toPath())
                        ?.let { virtualFile ->
                            VfsUtil.markDirtyAndRefresh(false, false, false, virtualFile)
                        }
                }
            }

            val writtenFileNames = writtenFiles.joinToString(", ") { it.name }
            projectService.log("Initialized agent rule files: $writtenFileNames")
            projectService.showNotification("Init Agent Rule successfully.")

        } catch (e: Exception) {
            // Exceptions are reported through handleApiError and an error notification and are not
            // rethrown, so callers return normally.
            projectService.handleApiError(e)
            projectService.showErrorNotification("Failed to initialize agent rules: ${e.message}", e)
        }
    }

    /**
     * Delegates to initAgentRules().
     */
    suspend fun getLingmaRules() {
        initAgentRules()
    }

}
