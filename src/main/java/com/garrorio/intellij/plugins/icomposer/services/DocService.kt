/*
 * Downloads documents from a remote service into a "doc" folder under the project base path.
 * loadDoc creates that folder and fetches the list of names through getDocList. It then starts a
 * cancellable background task that launches one async job per name, and each job calls
 * getDocByName to fetch the text and write it to a file. The jobs share an atomic counter that
 * drives the progress bar. Once every job has returned, the folder is refreshed in the VFS on the
 * application thread and a summary notification is shown.
 */
package com.garrorio.intellij.plugins.icomposer.services

import com.google.gson.Gson
import com.garrorio.intellij.plugins.icomposer.common.Environment
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking

class DocService(private val projectService: IComposerProjectService) {

    /**
     * One Gson instance is reused for parsing responses in both fetch methods.
     */
    private val gson = Gson()

    /**
     * Get specific doc by name
     */
    suspend fun getDocByName(parentPath: String, name: String): String? {
        try {
            // An empty configured mcUrl is passed to createHttpClient as null.
            val url = projectService.getConfig().let { if (it.mcUrl.length > 0) it.mcUrl else null }
            val client = projectService.apiClient.createHttpClient(url, null, Environment.MC)
            // URLEncoder applies form encoding, so a space becomes '+' and a slash becomes '%2F'
            // in the query value.
            val endpoint = "/api/platform/api-orchestration-test/v1/flow/AI_Sdk_IDE_extract?extractType=documentMD&documentName=" + URLEncoder.encode(name, Charsets.UTF_8.name())

            val responseBody = client.get(endpoint)
            if (!responseBody.isEmpty()) {
                val baseDir = File(parentPath).canonicalFile
                // Canonical paths resolve '..' and symlinks before the check, so the raw name
                // alone cannot leave the folder.
                val filePath = File(baseDir, name).canonicalFile
                // With parentPath /p/doc, the name "../x.md" resolves to /p/x.md and is rejected,
                // and so is "." because it resolves to the folder itself. Path.startsWith compares
                // whole name elements, so /p/docs is not treated as inside /p/doc.
                if (filePath == baseDir || !filePath.toPath().startsWith(baseDir.toPath())) {
                    // This throw is inside the try, so it also reaches handleApiError before it
                    // propagates.
                    throw IllegalArgumentException("Invalid document name: $name")
                }
                // A body that is a JSON string literal is unwrapped to its content, while any body
                // that Gson cannot read as a String is written unchanged.
                val formattedResponseBody: String = try {
                    gson.fromJson(responseBody, String::class.java)
                } catch (e: Exception) {
                    // 如果不是 JSON 格式，则认为是纯文本
                    responseBody
                }
                // This overwrites an existing file, and writeText does not create missing parent
                // folders, so a name like a/b.md fails unless doc/a already exists.
                filePath.writeText(formattedResponseBody, Charsets.UTF_8)
                return formattedResponseBody
            }
            // An empty body returns null without writing anything.
            return null

        } catch (e: Exception) {
            projectService.handleApiError(e)
            // Rethrowing lets the caller see the failure, and in loadDoc that job is then counted
            // as failed.
            throw e // Re-throw
        }
    }

    /**
     * Get doc list
     */
    suspend fun getDocList(): List<String> {
        // 创建HTTP客户端
        try {
            val url = projectService.getConfig().let { if (it.mcUrl.length > 0) it.mcUrl else null }
            val client = projectService.apiClient.createHttpClient(url, null, Environment.MC)
            val endpoint = "/platform/api-orchestration-test/v1/flow/AI_Sdk_IDE_extract?extractType=allDocList"

            val responseBody = client.get(endpoint)
            if (!responseBody.isEmpty()) {
                // The body is parsed as a JSON array of document names.
                val responseArray = gson.fromJson(responseBody, Array<String>::class.java)
                return responseArray.toList()
            }
            return emptyList()
        } catch (e: Exception) {
            projectService.handleApiError(e)
            throw e // Re-throw
        }
    }

    suspend fun loadDoc() {
        try {
            val project = projectService.project
            // This throw is caught below and reported through the error notification.
            val projectPath = project.basePath ?: throw IllegalStateException("Project base path not found")
            val docPath = File(projectPath, "doc")

            // Create doc directory if it doesn't exist
            if (!docPath.exists()) {
                docPath.mkdirs()
            }

            // Get doc list
            projectService.log("Fetching document list from server...")
            val docList = getDocList()

            // If docList is empty, show notification and return
            if (docList.isEmpty()) {
                // With no names, no background task is started.
                projectService.showNotification("No documents found on server")
                return
            }

            // Start background task to download docs
            ProgressManager.getInstance().run(object : Task.Backgroundable(project, "Loading Documentation", true) {
                override fun run(indicator: ProgressIndicator) {
                    indicator.text = "Preparing to download ${docList.size} documents..."
                    indicator.isIndeterminate = false
                    indicator.fraction = 0.0

                    // Failed downloads also increment the counter, so with 4 names the bar shows
                    // 0.75 after any 3 have finished. Jobs skipped after a cancel do not increment
                    // it.
                    val completedCount = AtomicInteger(0)
                    val totalCount = docList.size

                    projectService.log("Found $totalCount documents, downloading concurrently...")

                    // Use runBlocking to execute coroutines in the background task
                    val results = runBlocking {
                        // Process all documents concurrently
                        coroutineScope {
                            // All jobs are children of coroutineScope, so awaitAll returns their
                            // pairs in docList order.
                            val downloadJobs = docList.map { docName ->
                                async {
                                    // After the user cancels, the remaining jobs download nothing
                                    // and count as failed.
                                    if (indicator.isCanceled) return@async Pair(docName, false)
                                    try {
                                        indicator.text2 = "Downloading: $docName"
                                        projectService.log("Downloading document: $docName")

                                        // The returned text is ignored, so a null result from an
                                        // empty body still counts as a success.
                                        getDocByName(docPath.absolutePath, docName)

                                        // Update progress
                                        val completed = completedCount.incrementAndGet()
                                        indicator.fraction = completed.toDouble() / totalCount
                                        indicator.text = "Downloaded $completed of $totalCount documents"

                                        Pair(docName, true) // success
                                    } catch (e: Exception) {
                                        projectService.log("Failed to download document: $docName - ${e.message}")
                                        // Update progress even for failed downloads
                                        val completed = completedCount.incrementAndGet()
                                        indicator.fraction = completed.toDouble() / totalCount
                                        indicator.text = "Processed $completed of $totalCount documents"
                                        Pair(docName, false) // failure
                                    }
                                }
                            }
                            // Each job catches its own exceptions, so one failed download does not
                            // cancel the other jobs.
                            downloadJobs.awaitAll()
                        }
                    }

                    val successCount = results.count { it.second }
                    // Jobs skipped after a cancel are counted here as failures.
                    val failureCount = results.count { !it.second }

                    projectService.log("Download completed: $successCount successful, $failureCount failed")

                    // Update final status
                    indicator.text = "Finalizing..."
                    indicator.text2 = "Refreshing file system"

                    // Refresh the file system only once at the end
                    ApplicationManager.getApplication().invokeLater {
                        // The directory may be new to the VFS, so it is looked up with a refresh.
                        val virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(docPath)
                        if (virtualFile != null) {
                            // The arguments request a synchronous, recursive refresh that also
                            // reloads the children of the folder.
                            VfsUtil.markDirtyAndRefresh(false, true, true, virtualFile)
                        }
                    }

                    // Final notification
                    val message = if (failureCount > 0) {
                        "Documentation loaded: $successCount successful, $failureCount failed"
                    } else {
                        "Documentation loaded successfully"
                    }
                    // This summary is also shown after a cancel, since the remaining jobs return
                    // quickly and this method still runs to the end.
                    projectService.showNotification(message)
                }

                // The platform calls this when the user cancels the task, in addition to the
                // summary above.
                override fun onCancel() {
                    projectService.showNotification("Documentation loading cancelled")
                }
            })

        } catch (e: Exception) {
            // Only failures before the task starts end up here, such as a missing base path or a
            // failed list fetch. Download errors are handled inside each job.
            projectService.showErrorNotification("Failed to load documentation", e)
            throw e
        }
    }
}
