package com.garrorio.intellij.plugins.icomposer.services

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.garrorio.intellij.plugins.icomposer.common.ApiClient
import com.garrorio.intellij.plugins.icomposer.common.Environment
import com.garrorio.intellij.plugins.icomposer.models.ApiDetail
import com.garrorio.intellij.plugins.icomposer.models.ApiElementVO
import com.garrorio.intellij.plugins.icomposer.models.SourceCodeItem
import com.garrorio.intellij.plugins.icomposer.utils.HashUtils
import com.garrorio.intellij.plugins.icomposer.utils.MetadataPathUtils
import com.garrorio.intellij.plugins.icomposer.utils.UrlUtils
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.ContentFactory
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Instant
import javax.swing.AbstractAction
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JTextField
import kotlin.io.path.absolutePathString
import kotlin.io.path.exists
import kotlin.io.path.extension
import kotlin.io.path.isDirectory
import kotlin.io.path.readText
import kotlin.io.path.writeText

/**
 * Per-project service that pushes Groovy APIs and functions to the server or the multi-branch repo
 * and opens their pages in the tool window.
 */
class PushService(private val projectService: IComposerProjectService) {

    private val gson = Gson()
    private val apiService = projectService.apiService
    private val functionService = projectService.functionService
    private val commonTools = projectService.getCommonTools()
    private val apiClient = projectService.apiClient

    /**
     * Maps "toolWindowId-tabName" to the content of each open browser tab. Entries are added when
     * a tab is created and removed by its disposer.
     */
    private val openPanels = mutableMapOf<String, Any>()

    // Compile error exception
    class CompileErrorException(message: String) : Exception(message)

    /**
     * Saves the specified virtual file if it has unsaved changes.
     *
     * @param file The virtual file to save.
     */
    private fun saveFile(file: VirtualFile) {
        val fileDocumentManager = FileDocumentManager.getInstance()
        // Throws if the file has no document, which stops the push before anything is sent.
        val document = ApplicationManager.getApplication().runReadAction<Document> {
            fileDocumentManager.getDocument(file)
                ?: throw IllegalStateException("\u65e0\u6cd5\u83b7\u53d6\u6587\u4ef6 ${file.name} \u7684\u6587\u6863")
        }
        // Save on the EDT via invokeAndWait
        ApplicationManager.getApplication().invokeAndWait {
            // Only a modified document is written. Because invokeAndWait blocks, the caller's next
            // disk read sees the saved text.
            if (fileDocumentManager.isDocumentUnsaved(document)) {
                fileDocumentManager.saveDocument(document)
                println("\u6587\u4ef6\u5df2\u4fdd\u5b58: ${file.name}")
            } else {
                println("\u6587\u4ef6\u65e0\u9700\u4fdd\u5b58\uff08\u672a\u4fee\u6539\uff09: ${file.name}")
            }
        }
    }

    /**
     * Mirrors the file written by updateMcMetadataAfterPush. Gson fills only the keys present and
     * leaves the rest null.
     */
    private data class MetadataWrapper(
        val api: ApiElementVO? = null,
        val function: ApiElementVO? = null,
        val local: Map<String, String>? = null
    )

    private fun readMetadataFromDirectory(filePath: Path, type: String, environment: String = "mc"): ApiElementVO? {
        return try {
            val name = resolveElementName(filePath)
            val metadataPath = MetadataPathUtils.getMetadataFile(projectService.project, type, name)

            if (!metadataPath.exists()) {
                projectService.log("Metadata file not found: $metadataPath")
                return null
            }

            val metadataContent = readMetadataContent(metadataPath)
            // An empty or malformed file makes this or the field access below throw. The catch
            // turns that into null, and the push then keeps the server's version.
            val metadataWrapper = gson.fromJson(metadataContent, MetadataWrapper::class.java)
            // Types other than "api" and "function" give null without an error.
            val apiElementVO = when (type) {
                "api" -> metadataWrapper.api
                "function" -> metadataWrapper.function
                else -> null
            }

            if (apiElementVO != null) {
                projectService.log("Successfully read $environment metadata for ${apiElementVO.name}, version: ${apiElementVO.version}")
            }

            apiElementVO
        } catch (e: Exception) {
            projectService.log("Error reading $environment metadata: ${e.message}")
            null
        }
    }

    private fun resolveElementName(filePath: Path): String {
        if (filePath.isDirectory()) {
            return filePath.fileName?.toString()
                ?: throw IllegalArgumentException("Cannot resolve name from directory path: $filePath")
        }

        val fileName = filePath.fileName?.toString()
            ?: throw IllegalArgumentException("Cannot resolve name from path: $filePath")
        val extension = filePath.extension
        // Only the last extension is stripped: "Foo.groovy" gives "Foo" and "a.b.groovy" gives
        // "a.b". A directory keeps its full name.
        return if (extension.isNotEmpty()) fileName.removeSuffix(".$extension") else fileName
    }

    private fun readMetadataContent(metadataPath: Path): String {
        val application = ApplicationManager.getApplication()
        val documentManager = FileDocumentManager.getInstance()

        // Unsaved editor text wins over the file on disk, so a metadata file being edited in the
        // IDE is read as shown rather than as last saved. The lookup runs in a read action because
        // it touches the VFS and documents. findFileByPath does not refresh the VFS, so a file it
        // does not yet know about falls back to readText.
        val unsavedContent = application.runReadAction<String?> {
            val vf = LocalFileSystem.getInstance().findFileByPath(metadataPath.absolutePathString())
            val doc = vf?.let { documentManager.getDocument(it) }
            if (doc != null && documentManager.isDocumentUnsaved(doc)) doc.text else null
        }

        return unsavedContent ?: metadataPath.readText()
    }

    /**
     * Pushes the content to the selected environment and returns the saved detail.
     */
    suspend fun pushData(
        name: String,
        content: String,
        type: String,
        filePath: Path? = null,
        needTest: Boolean = false,
        useMetadataVersion: Boolean = true,
        environmentOverride: Environment = Environment.TEST
    ): ApiDetail {
        val config = projectService.getConfig()
        val targetUrl = when (environmentOverride) {
            Environment.MC -> config.mcUrl
            Environment.TEST -> config.testUrl
        }

        val path = when (type) {
            "api" -> UrlUtils.getRestfulSavePath(targetUrl)
            "function" -> UrlUtils.getFunctionSavePath(targetUrl)
            else -> throw IllegalArgumentException("Unsupported type: $type")
        }

        // Read MC metadata to get the current version (only if filePath is provided)
        val mcMetadata = if (filePath != null) {
            // This is read before the fetch and before the push rewrites the metadata file, so the
            // version sent is the one stored from the previous push.
            readMetadataFromDirectory(filePath, type, "mc")
        } else {
            null
        }

        var dataInfo: ApiDetail? = null
        try {
            val apiData = when (type) {
                "api" -> apiService.getAPIByNameFlexible(name, targetUrl, null, environmentOverride)
                    ?: throw IllegalArgumentException("API not found")
                "function" -> functionService.getFunctionByNameFlexible(name, targetUrl, null, environmentOverride)
                    ?: throw IllegalArgumentException("Function not found")
                else -> throw IllegalArgumentException("Unsupported type: $type")
            }

            // Update apiData with the new content
            apiData.setField("Content", content)

            // Update version from MC metadata if available and requested
            if (mcMetadata != null && useMetadataVersion) {
                projectService.log("Using version from MC metadata: ${mcMetadata.version}")
                // The version from the local metadata replaces the version fetched from the
                // server. The metadata read always uses the "mc" label, whichever environment is
                // targeted.
                apiData.setField("Version", mcMetadata.version)
            }

            // Create HTTP client for the push operation
            val httpClient = projectService.apiClient.createHttpClient(targetUrl, null, environmentOverride)
            
            // Use POST request for pushing data
            val pushMap = apiData.getAllFields().toMutableMap()
            // Every field of the fetched record is sent, with Content and maybe Version replaced.
            // toMutableMap hands the client a separate map.
            val response = httpClient.post(path, pushMap)
            val dataPushed = gson.fromJson(response, ApiDetail::class.java)
            if (dataPushed != null) {
                projectService.showNotification("File push env successfully")

                // Update metadata file with push response if filePath is provided
                if (filePath != null) {
                    // The metadata update must not turn a push that the server accepted into a
                    // failure, so errors here are only logged.
                    try {
                        updateMcMetadataAfterPush(dataPushed, filePath, type)
                    } catch (e: Exception) {
                        projectService.log("Warning: Failed to update metadata after push: ${e.message}")
                        // Don't fail the push operation if metadata update fails
                    }
                }

                dataInfo = dataPushed
            }
        } catch (e: Exception) {
            // Handle 422 compile errors
            val compileErrorMessage = handle422Error(e)
            if (compileErrorMessage != null) {
                projectService.showNotification("Compile Error: $compileErrorMessage")
                // A 422 becomes a CompileErrorException after its notification. The push callers
                // rethrow it unchanged instead of wrapping it, so no second generic error is
                // reported.
                throw CompileErrorException("Compile Error: $compileErrorMessage")
            }
            // Any other failure, including "not found" from the lookup above, is reported and
            // rethrown as is.
            projectService.handleApiError(e)
            throw e
        }

        // A null Gson result, for example from an empty response body, ends up here. This
        // exception is thrown outside the try, so it is not passed to handleApiError.
        return dataInfo ?: throw IllegalStateException("No data returned from API")
    }

    /**
     * Pushes the current file, using the multi-branch flow when it is enabled.
     */
    suspend fun pushCurrentCode(needTest: Boolean = false) {
        // The project setting chooses the flow. The FromDev and FromBiz entry points bypass it.
        if (projectService.isMultipleBranchEnabled()) {
            pushCurrentCodeWithMultiBranch(needTest)
        } else {
            pushCurrentCodeTraditional(needTest)
        }
    }

    /**
     * Pushes the current file using the traditional flow.
     */
    suspend fun pushCurrentCodeFromDev(needTest: Boolean = false) {
        pushCurrentCodeTraditional(needTest)
    }

    /**
     * Pushes the current file using the multi-branch flow.
     * Path format: {workspace}/src/(bizasset|dev)?/{folderName}/{groupCode}/{type}/{name}/
     */
    suspend fun pushCurrentCodeFromBiz(needTest: Boolean = false) {
        pushCurrentCodeWithMultiBranch(needTest)
    }

    /**
     * Carries five values out of one read action so the parsing and its checks happen under a
     * single lock.
     */
    private data class Tuple5<A, B, C, D, E>(val first: A, val second: B, val third: C, val fourth: D, val fifth: E)

    /**
     * Traditional single-branch push workflow
     */
    private suspend fun pushCurrentCodeTraditional(needTest: Boolean) {
        val project = projectService.project
        try {
            // Get the active file in the editor
            val currentFile = ApplicationManager.getApplication().runReadAction<VirtualFile?> {
                // Only the first selected editor is used. With split editors this is the first in
                // selection order, which need not be the focused one.
                FileEditorManager.getInstance(project).selectedFiles.firstOrNull()
            } ?: throw IllegalArgumentException("No active file found in the editor")

            // Save the file
            saveFile(currentFile)

            // Get the workspace path
            val workspacePath = project.basePath ?: throw IllegalArgumentException("Workspace path not found")

            val (filePath, superFolderName) = ApplicationManager.getApplication().runReadAction<Pair<Path, String>> {
                val path = Paths.get(currentFile.path)
                val workspaceFolder = Paths.get(workspacePath)
                // Both paths come straight from strings without normalisation, so the prefix check
                // compares path segments as written.
                if (!path.startsWith(workspaceFolder)) {
                    throw IllegalArgumentException("File is not part of the workspace")
                }

                // Determine the parent and super-parent folder names
                val parentFolderName = path.parent.fileName.toString()
                // Example: .../function/Foo.groovy yields "function", and .../api/Foo/Foo.groovy
                // yields "api" from the grandparent folder. Anything else is rejected by the when
                // below.
                val superParentFolderName = if (parentFolderName != "function") {
                    // If the parent folder is not "function", go up one more level
                    path.parent.parent?.fileName?.toString()
                        ?: throw IllegalArgumentException("Invalid directory structure")
                } else {
                    parentFolderName
                }

                Pair(path, superParentFolderName)
            }

            // Validate the file extension
            if (filePath.extension != "groovy") {
                throw IllegalArgumentException("Only .groovy files are supported")
            }

            // Read the file content and extract the file name
            val (fileName, content) = ApplicationManager.getApplication().runReadAction<Pair<String, String>> {
                val fileName = filePath.fileName.toString().removeSuffix(".groovy")
                // This reads from disk. It matches the editor only because saveFile ran first.
                val content = filePath.readText()
                Pair(fileName, content)
            }


            // Determine the type based on the super folder name
            when (superFolderName) {
                "api" -> {
                    // Push data to the API platform
                    val apiData = pushData(fileName, content, "api", filePath, needTest)

                    // Advance the baseline hash after a successful push
                    advanceBaselineHashAfterPush(filePath, "api")

                    // If needTest is true, open the test page
                    if (needTest) {
                        val testPageUrl = "/ui/api-orchestrate/#/groovyRestfulDetail/${apiData.id}"
                        showJcefBrowser(testPageUrl, false)
                    }

                    println("API data pushed successfully: $apiData")
                }

                "function" -> {
                    // Push data to the function platform
                    val apiData = pushData(fileName, content, "function", filePath, needTest)

                    // Advance the baseline hash after a successful push
                    advanceBaselineHashAfterPush(filePath, "function")

                    // If needTest is true, open the test page
                    if (needTest) {
                        val testPageUrl = "/ui/api-orchestrate/#/groovyFunctionDetail/${apiData.id}"
                        showJcefBrowser(testPageUrl, false)
                    }

                    println("API data pushed successfully: $apiData")
                }

                else -> throw IllegalArgumentException("Unsupported directory: $superFolderName")
            }
        } catch (e: Exception) {
            // Handle API errors using ProjectService
            if (e is CompileErrorException) {
                // Compile error already handled with notification
                throw e
            }
            // Compile errors skip this branch. Other errors from pushData reach handleApiError
            // here after it already ran inside pushData.
            projectService.handleApiError(e)
            // The wrapper keeps only the message, not the original exception.
            throw RuntimeException("Failed to push current code: ${e.message}")
        }
    }

    /**
     * Multi-branch push workflow
     */
    private suspend fun pushCurrentCodeWithMultiBranch(needTest: Boolean) {
        val project = projectService.project
        try {
            // Get the active file in the editor
            val currentFile = ApplicationManager.getApplication().runReadAction<VirtualFile?> {
                FileEditorManager.getInstance(project).selectedFiles.firstOrNull()
            } ?: throw IllegalArgumentException("No active file found in the editor")

            // Save the file
            saveFile(currentFile)

            // Get the workspace path
            val workspacePath = project.basePath ?: throw IllegalArgumentException("Workspace path not found")

            // Parse the file path according to the required structure (INSIDE read action)
            val (filePath, _, _, type, fileName) = ApplicationManager.getApplication()
                .runReadAction<Tuple5<Path, String, String, String, String>> {
                    val path = Paths.get(currentFile.path)
                    val workspaceFolder = Paths.get(workspacePath)
                    if (!path.startsWith(workspaceFolder)) {
                        throw IllegalArgumentException("File is not part of the workspace")
                    }

                    // Parse path: {workspace}/src/(bizasset|dev)?/{folderName}/{groupCode}/{type}/{name}/
                    val relativePath = workspaceFolder.relativize(path)
                    // Path elements are relative to the workspace, so folders above the workspace
                    // root never match "src".
                    val pathElements = relativePath.map { it.toString() }

                    // The first "src" in the relative path is taken as the anchor.
                    val srcIndex = pathElements.indexOf("src")
                    if (srcIndex < 0) {
                        throw IllegalArgumentException(
                            "Invalid file path structure for multi-branch. " +
                                    "Expected path under src/"
                        )
                    }

                    val afterSrc = pathElements.getOrNull(srcIndex + 1)
                    // The bizasset or dev segment is optional. When present it shifts every later
                    // index by one.
                    val sourcePrefixIndex = if (afterSrc == "bizasset" || afterSrc == "dev") 1 else 0

                    // Example: src/dev/folder/group/api/Foo/Foo.groovy has seven elements with
                    // srcIndex 0 and prefix 1, so 0 + 6 + 1 = 7 passes. Without dev, six elements
                    // are needed.
                    val requiredSize = srcIndex + 6 + sourcePrefixIndex
                    if (pathElements.size < requiredSize) {
                        throw IllegalArgumentException(
                            "Invalid file path structure for multi-branch. " +
                                    "Expected: src/(bizasset|dev)?/{folderName}/{groupCode}/{api|function}/{fileName}/{fileName}.groovy"
                        )
                    }

                    val folderName = pathElements[srcIndex + 1 + sourcePrefixIndex]
                    val groupCode = pathElements[srcIndex + 2 + sourcePrefixIndex]
                    val folderType = pathElements[srcIndex + 3 + sourcePrefixIndex]
                    // The folder directly under the type folder must carry the same name as the
                    // .groovy file. The check further down enforces this.
                    val fileNameFromPath = pathElements[srcIndex + 4 + sourcePrefixIndex]

                    // Validate file extension
                    if (path.extension != "groovy") {
                        throw IllegalArgumentException("Only .groovy files are supported")
                    }

                    // Extract file name (without extension)
                    val fileName = path.fileName.toString().removeSuffix(".groovy")

                    // Validate that the folder name from the path matches the fileName
                    if (fileName != fileNameFromPath) {
                        throw IllegalArgumentException(
                            "File name mismatch: expected $fileNameFromPath, got $fileName"
                        )
                    }

                    // The destructuring at the call site uses only the path, the type and the file
                    // name. folderName and groupCode are parsed and checked for presence only.
                    Tuple5(path, folderName, groupCode, folderType, fileName)
                }

            // Read file content (outside read action now that we have all we need)
            val content = filePath.readText()

            // Determine icmpGroup based on type
            val icmpGroup = when (type) {
                "api" -> "groovy-restful"
                "function" -> "groovy-function"
                else -> throw IllegalArgumentException("Unsupported folder type: $type")
            }

            // Get multi-branch API service and project configuration
            val multiBranchApiService = projectService.multiBranchApiService
            val gitAddress = projectService.getGitAddress()
            val branchName = projectService.getBranchName()

            // Prepare SourceCodeItem for compile API (without groupCode)
            val sourceCodeItemForCompile = SourceCodeItem(fileName, content)

            // Step 1: Compile API with icmpGroup path parameter and SourceCodeItem array
            val sourceCodeItems = listOf(sourceCodeItemForCompile)
            val compileResponse = multiBranchApiService.compile(icmpGroup, sourceCodeItems)
            println("Compile response: $compileResponse")

            // Check if compile response is empty
            if (compileResponse.isEmpty()) {
                // An empty compile response would otherwise fail on the [0] index below.
                throw IllegalStateException("No source code items found in compile response")
            }

            // Step 2: Extract compiled result and prepare commit parameters
            val sourceCodeList = compileResponse[0].sourceCodeList ?: emptyList()

            // Only the first compile result is used. A null sourceCodeList sends an empty list to
            // commit. Each item is rebuilt from the compile output, so the commit carries
            // classData and staticCompile from the compiler.
            val sourceCodeItemsFromCompile = sourceCodeList.map { item ->
                SourceCodeItem(
                    content = item.content,
                    groupCode = item.groupCode,
                    name = item.name,
                    classData = item.classData,
                    sourceCode = item.sourceCode,
                    staticCompile = item.staticCompile
                )
            }

            // Generate commit message
            val commitMessage = "Update $fileName from IntelliJ Plugin"

            // Step 3: Commit the compiled code
            val commitResponse = multiBranchApiService.commit(
                gitAddress,
                branchName,
                commitMessage,
                icmpGroup,
                sourceCodeItemsFromCompile
            )

            projectService.showNotification("File pushed successfully to multi-branch: ${commitResponse.commit.shortId}")

            // Advance the baseline hash after a successful push
            advanceBaselineHashAfterPush(filePath, type)

            // If needTest is true, open the test page
            if (needTest) {
                // Multi-branch has no record id, so the test page URL uses the literal
                // "multi-branch" segment.
                val testPageUrl = when (type) {
                    "api" -> "/ui/api-orchestrate/#/groovyRestfulDetail/multi-branch"
                    "function" -> "/ui/api-orchestrate/#/groovyFunctionDetail/multi-branch"
                    else -> throw IllegalArgumentException("Unsupported folder type for test: $type")
                }
                showJcefBrowser(testPageUrl, false)
            }

            println("Multi-branch commit successful: ${commitResponse.commit.message}")

        } catch (e: Exception) {
            // Handle API errors using ProjectService
            projectService.handleApiError(e)
            // Every failure here, compile errors included, is reported and rewrapped. Only the
            // original message is kept in the new exception.
            throw RuntimeException("Failed to push current code in multi-branch mode: ${e.message}")
        }
    }

    /**
     * Records the MD5 of the pushed file as the bulk push baseline hash.
     * Failures are logged and do not affect the push.
     */
    private fun advanceBaselineHashAfterPush(filePath: Path, type: String) {
        try {
            val file = filePath.toFile()
            // A missing file is only logged. The baseline stays as it was and the push still
            // counts as done.
            if (!file.exists()) {
                projectService.log("Hash update skipped, file not found: $filePath")
                return
            }

            // Calculate the MD5 of the pushed content
            val writeHash = HashUtils.calculateMD5(file)

            // The hash is taken from the file on disk after the push, not from the content string
            // that was sent.
            projectService.hashService.updateBulkPushBaseline(file, writeHash)
            projectService.log("Advanced baseline hash after push for: ${filePath.fileName}")
        } catch (e: Exception) {
            projectService.log("Warning: Failed to advance baseline hash for $filePath: ${e.message}")
        }
    }

    suspend fun showJcefBrowser(pageUrl: String, isHelpCenter: Boolean = false) {
        val project = projectService.project
        
        // Get FULL URL from configuration for Test environment
        val config = projectService.getConfig()
        // With no test URL the page path is used without a host.
        var url = if (config.testUrl.isNullOrEmpty()) "" else config.testUrl

        // Get the exchange code for Test environment
        val exchangeCode = apiClient.getExchangeCode(url, null)
        
        // Construct full URL if not a help center URL
        if (!isHelpCenter) {
            url = "${url.removeSuffix("/")}$pageUrl?isOnlyTest=true&exchange_code=$exchangeCode"
        }else{
            // Help-center URLs are used unchanged. The exchange code fetched above is not added.
            url = pageUrl;
        }
        
        // Only the part before "?" is printed, which keeps the exchange code out of the output.
        println("url: ${url.substringBefore("?")}")
        
        // 1. Get current open file name for the content tab
        // Use runReadAction to safely access editor APIs
        val currentFile = ApplicationManager.getApplication().runReadAction<VirtualFile?> {
            FileEditorManager.getInstance(project).selectedFiles.firstOrNull()
        }
        
        val toolWindowId = "IComposer Tools"
        // The tab title is also the key for tab reuse and for openPanels.
        val fileName = if (isHelpCenter) {
            "HelpCenter"
        } else if (currentFile != null) {
            currentFile.nameWithoutExtension
        } else {
            "Test"
        }
        
        // Tool window and Swing work must run on the EDT. This function returns before the tab
        // appears.
        ApplicationManager.getApplication().invokeLater {
            val toolWindowManager = ToolWindowManager.getInstance(project)
            var toolWindow = toolWindowManager.getToolWindow(toolWindowId)
            
            // 2. Get or create the ToolWindow
            if (toolWindow == null) {
                val icon = com.intellij.openapi.util.IconLoader.getIcon("/icons/GarroRio.png", this::class.java)
                toolWindow = toolWindowManager.registerToolWindow(
                    com.intellij.openapi.wm.RegisterToolWindowTask.closable(
                        toolWindowId,
                        icon,
                        com.intellij.openapi.wm.ToolWindowAnchor.BOTTOM
                    )
                )
            }

            // 3. Activate a windowed tool window, switch other non-docked types to windowed
            if (toolWindow.type != com.intellij.openapi.wm.ToolWindowType.DOCKED) {
                // A docked window is left as is, a windowed one is brought to front, and floating
                // or sliding ones are switched to windowed.
                if (toolWindow.type == com.intellij.openapi.wm.ToolWindowType.WINDOWED) {
                    toolWindow.activate(null)
                } else {
                    toolWindow.setType(com.intellij.openapi.wm.ToolWindowType.WINDOWED, null)
                }
            }

            // 4. Get or create the Content within the ToolWindow
            val contentManager = toolWindow.contentManager
            // Tabs are matched by display name only. An open tab with the same name is reselected
            // and the new URL is not loaded, so files with equal names share one tab.
            val existingContent = contentManager.contents.find { it.displayName == fileName }
            
            if (existingContent != null) {
                // If content exists, select it and show
                contentManager.setSelectedContent(existingContent)
                toolWindow.show()
                return@invokeLater
            }
                
            val browser = com.intellij.ui.jcef.JBCefBrowser()
            browser.loadURL(url)

            val searchPanel = JPanel(FlowLayout(FlowLayout.LEFT))
            val searchField = JTextField(20)
            val searchButton = JButton("Find")
            val closeButton = JButton("\u00d7")
            // A fixed 20x20 size with no margin keeps the × button from widening the bar.
            closeButton.preferredSize = java.awt.Dimension(20, 20)
            closeButton.margin = java.awt.Insets(0, 0, 0, 0)
            searchPanel.add(searchField)
            searchPanel.add(searchButton)
            searchPanel.add(closeButton)
            // The bar starts hidden. The find shortcut shows it.
            searchPanel.isVisible = false

            val mainPanel = JPanel(BorderLayout())
            mainPanel.add(searchPanel, BorderLayout.NORTH)
            mainPanel.add(browser.component, BorderLayout.CENTER)

            val searchAction = object : ActionListener {
                override fun actionPerformed(e: ActionEvent?) {
                    val text = searchField.text
                    if (text.isNotEmpty()) {
                        // Searches forward, ignoring case, and continues from the last match when
                        // the text is unchanged.
                        browser.cefBrowser.find(text, true, false, true)
                    }
                }
            }
            searchButton.addActionListener(searchAction)
            searchField.addActionListener(searchAction)

            closeButton.addActionListener {
                searchPanel.isVisible = false
                // true clears the current highlight as well as stopping the search.
                browser.cefBrowser.stopFinding(true)
                mainPanel.requestFocus()
            }

            val isMac = System.getProperty("os.name").contains("Mac")
            // Cmd on macOS, Ctrl elsewhere, as in the usual Find shortcut.
            val menuShortcutKey = if (isMac) java.awt.event.InputEvent.META_MASK else java.awt.event.InputEvent.CTRL_MASK
            val findKeyStroke = javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F, menuShortcutKey)

            // Bound at window level so the shortcut works while focus is anywhere in the tool
            // window.
            mainPanel.getInputMap(javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW).put(findKeyStroke, "findAction")
            mainPanel.actionMap.put("findAction", object : AbstractAction() {
                override fun actionPerformed(e: ActionEvent?) {
                    searchPanel.isVisible = true
                    searchField.requestFocusInWindow()
                }
            })

            // Esc closes the search bar
            val escKeyStroke = javax.swing.KeyStroke.getKeyStroke(
                java.awt.event.KeyEvent.VK_ESCAPE, 0
            )
            // Ancestor-of-focused binding makes Esc act only while focus is inside the search bar.
            searchPanel.getInputMap(javax.swing.JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                .put(escKeyStroke, "closeSearch")
            searchPanel.actionMap.put(
                "closeSearch",
                object : AbstractAction() {
                    override fun actionPerformed(e: ActionEvent?) {
                        searchPanel.isVisible = false
                        browser.cefBrowser.stopFinding(true)
                        mainPanel.requestFocus()
                    }
                }
            )

            // 5. Create content and add to tool window
            val content = ContentFactory.getInstance().createContent(mainPanel, fileName, false)
            // The entry is removed and the browser released when the tab is disposed, so openPanels
            // holds only open tabs.
            content.setDisposer {
                openPanels.remove("$toolWindowId-$fileName")
                browser.dispose()
            }
            contentManager.addContent(content)
            contentManager.setSelectedContent(content)
            // Track the panel by tool window ID and tab name
            openPanels["$toolWindowId-$fileName"] = content
            
            toolWindow.show()
        }
    }

    /**
     * Opens the help center page in the tool window.
     */
    suspend fun openHelpCenter() {
        val helpCenterUrl = "https://docs.vendor.example/icomposer/app_framework/api_orchestration"
        // Treat help center similar to other pages but without FULL url construction logic inside showJcefBrowser
        // We can just call showJcefBrowser with isHelpCenter = true
        showJcefBrowser(helpCenterUrl, isHelpCenter = true)
    }

    /**
     * Pushes the current file and opens its test page.
     */
    suspend fun pushAndTestCurrentCode() {
        pushCurrentCode(true)
    }

    /**
     * Pushes the current file with the traditional flow and opens its test page.
     */
    suspend fun pushAndTestCurrentCodeFromDev() {
        pushCurrentCodeTraditional(true)
    }

    /**
     * Looks up the current file's API or function and opens its metadata page (MC) in the tool window.
     */
    suspend fun updateMetadata() {
        val project = projectService.project
        try {
            // Get the active file in the editor
            val file = ApplicationManager.getApplication()
                .runReadAction<VirtualFile?> {
                    FileEditorManager.getInstance(project)
                        .selectedFiles.firstOrNull()
                } ?: throw IllegalArgumentException("No active editor found")

            // Save the file
            saveFile(file)

            // Get the workspace path
            val workspacePath = project.basePath ?: throw IllegalArgumentException("Workspace path not found")

            // Parse file path to identify the file type (api or function)
            val (filePath, superFolderName) = ApplicationManager.getApplication()
                .runReadAction<Pair<Path, String>> {
                    val path = Paths.get(file.path)
                    val workspaceFolder = Paths.get(workspacePath)
                    if (!path.startsWith(workspaceFolder)) {
                        throw IllegalArgumentException("File is not part of a workspace")
                    }

                    // Determine the parent and super-parent folder names
                    val parentFolderName = path.parent.fileName.toString()
                    val superParentFolderName = if (parentFolderName != "function") {
                        // If the parent folder is not "function", go up one more level
                        path.parent.parent?.fileName?.toString()
                            ?: throw IllegalArgumentException("Invalid directory structure")
                    } else {
                        parentFolderName
                    }

                    Pair(path, superParentFolderName)
                }

            // Validate the file extension
            if (filePath.extension != "groovy") {
                throw IllegalArgumentException("Only .groovy files are supported")
            }

            // Read the file content and extract the file name
            val (fileName, content) = ApplicationManager.getApplication()
                .runReadAction<Pair<String, String>> {
                    val fileName = filePath.fileName.toString().removeSuffix(".groovy")
                    val content = filePath.readText()
                    Pair(fileName, content)
                }

            // Determine the type based on the super folder name
            when (superFolderName) {
                "api" -> {
                    // Update metadata for API RESTful
                    val updateResult = updateApiRestful(fileName, content)

                    if (updateResult.testPageUrl.isEmpty()) {
                        // Fallback: show notification only
                        projectService.showNotification("API updated successfully but no test page available")
                    } else {
                        // Construct full MC URL for the test page
                        val config = projectService.getConfig()
                        val mcUrl = config.mcUrl
                        val exchangeCode = apiClient.getExchangeCode(mcUrl, null)
                        // The MC page is opened with isOnlyRestful and isOnlyInfo set, with a
                        // fresh exchange code each time.
                        val fullUrl =
                            "${mcUrl.removeSuffix("/")}${updateResult.testPageUrl}?isOnlyRestful=true&isOnlyInfo=true&exchange_code=$exchangeCode"

                        // Show JCEF browser to display the test page
                        ApplicationManager.getApplication().invokeLater {
                            // JBCefBrowser and the tool window must be created on the EDT, hence
                            // invokeLater.
                            val browser = com.intellij.ui.jcef.JBCefBrowser()
                            browser.loadURL(fullUrl)
                            showBrowserInToolWindow(browser, "Update Metadata - ${updateResult.data.name}")
                        }
                    }

                    println("API metadata updated successfully: ${updateResult.data}")
                }

                "function" -> {
                    // Update metadata for Function RESTful
                    val updateResult = updateFunctionRestful(fileName, content)

                    if (updateResult.testPageUrl.isEmpty()) {
                        // Fallback: show notification only
                        projectService.showNotification("Function updated successfully but no test page available")
                    } else {
                        // Construct full MC URL for the test page
                        val config = projectService.getConfig()
                        val mcUrl = config.mcUrl
                        val exchangeCode = apiClient.getExchangeCode(mcUrl, null)
                        val fullUrl =
                            "${mcUrl.removeSuffix("/")}${updateResult.testPageUrl}?isOnlyRestful=true&isOnlyInfo=true&exchange_code=$exchangeCode"

                        // Show JCEF browser to display the test page
                        ApplicationManager.getApplication().invokeLater {
                            val browser = com.intellij.ui.jcef.JBCefBrowser()
                            browser.loadURL(fullUrl)
                            showBrowserInToolWindow(browser, "Update Metadata - ${updateResult.data.name}")
                        }
                    }

                    println("Function metadata updated successfully: ${updateResult.data}")
                }

                else -> throw IllegalArgumentException("Unsupported directory: $superFolderName")
            }
        } catch (e: Exception) {
            // Handle API errors using ProjectService
            if (e is CompileErrorException) {
                // Compile error already handled with notification
                throw e
            }
            projectService.handleApiError(e)
            throw RuntimeException("Failed to update metadata: ${e.message}")
        }
    }

    data class UpdateResult(val data: ApiDetail, val testPageUrl: String)

    private suspend fun updateApiRestful(name: String, content: String): UpdateResult {
        try {
            // Get existing API detail
            val apiDetail = apiService.getAPIByNameFlexible(name)
                ?: throw IllegalArgumentException("API not found: $name")
            // The flexible lookup result is converted so that UpdateResult always holds an
            // ApiDetail.
            val apiData = apiDetail.toLegacyApiDetail()

            // Build the test page URL for RESTful
            val testPageUrl = "/ui/api-orchestrate/#/groovyRestfulDetail/${apiData.id}"
            return UpdateResult(apiData, testPageUrl)
        } catch (e: Exception) {
            projectService.handleApiError(e)
            throw e
        }
    }

    private suspend fun updateFunctionRestful(name: String, content: String): UpdateResult {
        try {
            // Get existing Function detail
            val functionDetail = functionService.getFunctionByNameFlexible(name)
                ?: throw IllegalArgumentException("Function not found: $name")
            val functionData = functionDetail.toLegacyApiDetail()

            // Build the test page URL for the function
            val testPageUrl = "/ui/api-orchestrate/#/groovyFunctionDetail/${functionData.id}"
            return UpdateResult(functionData, testPageUrl)
        } catch (e: Exception) {
            projectService.handleApiError(e)
            throw e
        }
    }

    /**
     * Opens the Add RESTful page (MC environment) in the tool window.
     */
    suspend fun addApi() {
        val config = projectService.getConfig()
        val mcUrl = config.mcUrl
        val pageUrl = "/ui/api-orchestrate/#/groovyRestfulDetail"
        
        // Get exchange code using ApiClient
        val exchangeCode = apiClient.getExchangeCode(mcUrl, null)
        
        // Construct full URL
        val fullUrl = "${mcUrl.removeSuffix("/")}$pageUrl?exchange_code=$exchangeCode"
        
        println("Add API URL: ${fullUrl.substringBefore("?")}")
        
        // The exchange code is fetched before the UI work, so the network call stays off the EDT.
        ApplicationManager.getApplication().invokeLater {
            val browser = com.intellij.ui.jcef.JBCefBrowser()
            browser.loadURL(fullUrl)
            showBrowserInToolWindow(browser, "Add API (MC)")
        }
    }

    /**
     * Opens the Add Function page (MC environment) in the tool window.
     */
    suspend fun addServiceFunction() {
        val config = projectService.getConfig()
        val mcUrl = config.mcUrl
        val pageUrl = "/ui/api-orchestrate/#/groovyFunctionDetail"
        
        // Get exchange code using ApiClient
        val exchangeCode = apiClient.getExchangeCode(mcUrl, null)
        
        // Construct full URL
        val fullUrl = "${mcUrl.removeSuffix("/")}$pageUrl?exchange_code=$exchangeCode"
        
        println("Add Service Function URL: ${fullUrl.substringBefore("?")}")

        ApplicationManager.getApplication().invokeLater {
            val browser = com.intellij.ui.jcef.JBCefBrowser()
            browser.loadURL(fullUrl)
            showBrowserInToolWindow(browser, "Add Service Function (MC)")
        }
    }

    /**
     * Shows the JBCefBrowser in the tool window.
     */
    private fun showBrowserInToolWindow(browser: com.intellij.ui.jcef.JBCefBrowser, fileName: String) {
        // Must run on the EDT. Every caller here wraps it in invokeLater.
        val project = projectService.project
        val toolWindowId = "IComposer Tools"
        val toolWindowManager = ToolWindowManager.getInstance(project)
        var toolWindow = toolWindowManager.getToolWindow(toolWindowId)

        // Get or create the ToolWindow
        if (toolWindow == null) {
            val icon = com.intellij.openapi.util.IconLoader.getIcon("/icons/GarroRio.png", this::class.java)
            toolWindow = toolWindowManager.registerToolWindow(
                com.intellij.openapi.wm.RegisterToolWindowTask.closable(
                    toolWindowId,
                    icon,
                    com.intellij.openapi.wm.ToolWindowAnchor.BOTTOM
                )
            )
        }

        // Activate a windowed tool window, switch other non-docked types to windowed
        if (toolWindow.type != com.intellij.openapi.wm.ToolWindowType.DOCKED) {
            if (toolWindow.type == com.intellij.openapi.wm.ToolWindowType.WINDOWED) {
                toolWindow.activate(null)
            } else {
                toolWindow.setType(com.intellij.openapi.wm.ToolWindowType.WINDOWED, null)
            }
        }

        // Get or create the Content within the ToolWindow
        val contentManager = toolWindow.contentManager
        val existingContent = contentManager.contents.find { it.displayName == fileName }

        if (existingContent != null) {
            // If content exists, select it and show
            contentManager.setSelectedContent(existingContent)
            toolWindow.show()
            // The browser passed in is not added when a tab with this name already exists, so it
            // is released. Only the existing tab is shown.
            browser.dispose()
            return
        }

        val searchPanel = JPanel(FlowLayout(FlowLayout.LEFT))
        val searchField = JTextField(20)
        val searchButton = JButton("Find")
        val closeButton = JButton("\u00d7")
        closeButton.preferredSize = java.awt.Dimension(20, 20)
        closeButton.margin = java.awt.Insets(0, 0, 0, 0)
        searchPanel.add(searchField)
        searchPanel.add(searchButton)
        searchPanel.add(closeButton)
        searchPanel.isVisible = false

        val mainPanel = JPanel(BorderLayout())
        mainPanel.add(searchPanel, BorderLayout.NORTH)
        mainPanel.add(browser.component, BorderLayout.CENTER)

        val searchAction = object : ActionListener {
            override fun actionPerformed(e: ActionEvent?) {
                val text = searchField.text
                if (text.isNotEmpty()) {
                    browser.cefBrowser.find(text, true, false, true)
                }
            }
        }
        searchButton.addActionListener(searchAction)
        searchField.addActionListener(searchAction)

        closeButton.addActionListener {
            searchPanel.isVisible = false
            browser.cefBrowser.stopFinding(true)
            mainPanel.requestFocus()
        }

        val isMac = System.getProperty("os.name").contains("Mac")
        val menuShortcutKey = if (isMac) java.awt.event.InputEvent.META_MASK else java.awt.event.InputEvent.CTRL_MASK
        val findKeyStroke = javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F, menuShortcutKey)

        mainPanel.getInputMap(javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW).put(findKeyStroke, "findAction")
        mainPanel.actionMap.put("findAction", object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent?) {
                searchPanel.isVisible = true
                searchField.requestFocusInWindow()
            }
        })

        // Esc closes the search bar
        val escKeyStroke = javax.swing.KeyStroke.getKeyStroke(
            java.awt.event.KeyEvent.VK_ESCAPE, 0
        )
        searchPanel.getInputMap(javax.swing.JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
            .put(escKeyStroke, "closeSearch")
        searchPanel.actionMap.put(
            "closeSearch",
            object : AbstractAction() {
                override fun actionPerformed(e: ActionEvent?) {
                    searchPanel.isVisible = false
                    browser.cefBrowser.stopFinding(true)
                    mainPanel.requestFocus()
                }
            }
        )

        // Create content and add to tool window
        val content = ContentFactory.getInstance().createContent(mainPanel, fileName, false)
        content.setDisposer {
            openPanels.remove("$toolWindowId-$fileName")
            browser.dispose()
        }
        contentManager.addContent(content)
        contentManager.setSelectedContent(content)
        // Track the panel by tool window ID and tab name
        openPanels["$toolWindowId-$fileName"] = content

        toolWindow.show()
    }

    /**
     * Writes the push response to the MC metadata file.
     */
    private fun updateMcMetadataAfterPush(pushResponse: ApiDetail, filePath: Path, type: String) {
        val metadataFilePath = MetadataPathUtils.getMetadataFile(
            projectService.project,
            type,
            resolveElementName(filePath)
        )

        // The layout matches MetadataWrapper ("api" or "function" plus "local"), so
        // readMetadataFromDirectory can read back the pushed version next time. Any other type is
        // stored under "api". The whole file is overwritten.
        val metadata = mapOf(
            when (type) {
                "api" -> "api"
                "function" -> "function"
                else -> "api" // default fallback
            } to pushResponse,
            "local" to mapOf(
                "savedAt" to Instant.now().toString(),
                "pluginVersion" to "1.0.0",
                "savedBy" to "IComposer Plugin",
                "environment" to "mc",
                "lastPushAt" to Instant.now().toString()
            )
        )

        // A separate pretty-printing Gson keeps the metadata file readable. The shared gson field
        // stays compact.
        val gson = GsonBuilder().setPrettyPrinting().create()
        val jsonContent = gson.toJson(metadata)
        // This is called from the push path, so any throw here is caught and logged by pushData.
        writeMetadataSafely(metadataFilePath, jsonContent)

        projectService.log("Updated MC metadata with push response: ${pushResponse.name}")
    }

    /**
     * Writes the push response to the Test metadata file.
     */
    private fun updateTestMetadataAfterPush(pushResponse: ApiDetail, filePath: Path, type: String) {
        // Same layout as the MC variant, with environment set to "test".
        val metadataFilePath = MetadataPathUtils.getMetadataFile(
            projectService.project,
            type,
            resolveElementName(filePath)
        )

        val metadata = mapOf(
            when (type) {
                "api" -> "api"
                "function" -> "function"
                else -> "api" // default fallback
            } to pushResponse,
            "local" to mapOf(
                "savedAt" to Instant.now().toString(),
                "pluginVersion" to "1.0.0",
                "savedBy" to "IComposer Plugin",
                "environment" to "test",
                "lastPushAt" to Instant.now().toString()
            )
        )

        val gson = GsonBuilder().setPrettyPrinting().create()
        val jsonContent = gson.toJson(metadata)
        writeMetadataSafely(metadataFilePath, jsonContent)

        projectService.log("Updated Test metadata with push response: ${pushResponse.name}")
    }

    private fun writeMetadataSafely(metadataFilePath: Path, jsonContent: String) {
        // Creates missing parent folders so the first push for an element can write its metadata
        // file.
        metadataFilePath.parent?.let { Files.createDirectories(it) }
        metadataFilePath.writeText(jsonContent)
        val application = ApplicationManager.getApplication()
        val documentManager = FileDocumentManager.getInstance()
        val fileSystem = LocalFileSystem.getInstance()
        val absolutePath = metadataFilePath.absolutePathString()

        // The file is written straight to disk above, so the VFS and any open document are stale.
        // This step refreshes them on the EDT, and only when no modal dialog is showing
        // (nonModal).
        application.invokeLater(
            {
                val virtualFile = fileSystem.refreshAndFindFileByPath(absolutePath)
                if (virtualFile != null) {
                    val document = documentManager.getDocument(virtualFile)
                    if (document != null) {
                        // reloadFromDisk replaces the document with the new file text and needs a
                        // write action. Any unsaved edits in an open editor for this file are
                        // replaced.
                        application.runWriteAction {
                            documentManager.reloadFromDisk(document)
                        }
                    } else {
                        virtualFile.refresh(false, false)
                    }
                } else {
                    fileSystem.refreshAndFindFileByPath(absolutePath)
                }
            },
            ModalityState.nonModal()
        )
    }

    /**
     * Helper method for parsing 422 error responses
     */
    private fun handle422Error(e: Exception): String? {
            // Check if it is an ApiException and has 422 status code
            if (e is ApiClient.ApiException && e.statusCode == 422) {
                return try {
                    // An empty body parses to null, and get then throws into the catch below, so
                    // the raw body is returned.
                    val jsonResponse = gson.fromJson(e.responseBody, JsonObject::class.java)
                    val messageElement = jsonResponse.get("message")
                    // Literal backslash-n pairs in the server message become real line breaks. A
                    // missing message falls back to the raw body. A JSON null message throws and
                    // is caught below.
                    messageElement?.asString?.replace("\\n", "\n") ?: e.responseBody
                } catch (jsonE: Exception) {
                    e.responseBody
                }
            }
            // Anything that is not a 422 ApiException returns null, and pushData then treats it as
            // an ordinary API error.
            return null
    }
}
