/*
 * Downloads a POM document from the test environment's API, turns the response into pretty-printed
 * XML and writes it to pom.xml in the project root, then asks Maven to reimport. loadPom drives
 * the flow. fetchPomContent gets the raw body, which is unwrapped from a JSON string literal when
 * needed, stripped of blank lines and re-indented by formatXml. The file write runs later on the
 * event dispatch thread inside a write action. A second queued task refreshes the VFS and calls
 * triggerMavenReimportIfAvailable only when the write succeeded. Failures before the write is
 * queued are reported by the outer catch, and failures during the write are reported inside the
 * queued task.
 */
package com.garrorio.intellij.plugins.icomposer.services

import com.google.gson.Gson
import com.garrorio.intellij.plugins.icomposer.common.Environment
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFileManager
import java.io.File
import java.io.StringReader
import java.io.StringWriter
import java.nio.charset.Charset
import java.nio.file.Files
import kotlinx.coroutines.CancellationException
import org.jdom2.Document
import org.jdom2.input.SAXBuilder
import org.jdom2.output.Format
import org.jdom2.output.XMLOutputter

class PomService(private val projectService: IComposerProjectService) {
    private val gson = Gson()
    private val log: Logger = Logger.getInstance(PomService::class.java)
    
    companion object {
        // Plugin ID checked by isMavenPluginAvailable before any reimport is attempted.
        private const val MAVEN_PLUGIN_ID = "org.jetbrains.idea.maven"
    }

    /**
     * Parses the string with JDOM and writes it back out with a four-space indent and \n line
     * endings, keeping the XML declaration. Any parse or output error is logged and the input is
     * returned unchanged, so callers still get a string to write.
     */
    private fun formatXml(xml: String): String {
        return try {
            val saxBuilder = SAXBuilder()
            // 禁止加载外部实体和外部 DTD
            saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false)
            saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            val document: Document = saxBuilder.build(StringReader(xml))
            
            val format = Format.getPrettyFormat().apply {
                indent = "    " // 4 spaces
                lineSeparator = "\n"
                omitDeclaration = false
            }
            val outputter = XMLOutputter(format)
            val writer = StringWriter()
            outputter.output(document, writer)
            writer.toString()
        } catch (e: Exception) {
            projectService.log("Failed to format XML: ${e.message}")
            // 如果格式化失败，返回原始 XML
            xml
        }
    }

    /**
     * Builds a client for Environment.TEST, passing baseUrl through (null when no test URL is
     * configured), and returns the body of a GET on the fixed dependency path.
     */
    private suspend fun fetchPomContent(baseUrl: String?): String {
        val apiClient = projectService.apiClient.createHttpClient(baseUrl, null, Environment.TEST)
        return apiClient.get("/api/platform/api-orchestration-test/v1/flow/sdk/config/utility/dependency")
    }

    suspend fun loadPom() {
        try {
            val project = projectService.project
            // Without a base path there is nowhere to write pom.xml, so this throws and the outer
            // catch reports it as a load failure.
            val projectPath = project.basePath ?: throw IllegalStateException("Project base path not found")
            val pomFile = File(projectPath, "pom.xml")
            val config = projectService.getConfig()
            // An empty testUrl is passed on as null rather than as an empty string.
            val baseUrl = if (config.testUrl.isNotEmpty()) config.testUrl else null

            projectService.log("Fetching POM file from server...")
            val responseXml = fetchPomContent(baseUrl)

            // 响应可能是 JSON 字符串字面量，需要处理转义字符
            val xmlContent: String? = try {
                // 尝试使用 Gson 将 JSON 字符串字面量解析为字符串
                gson.fromJson(responseXml, String::class.java)
            } catch (e: Exception) {
                // 如果直接解析失败，尝试手动去掉首尾的引号并处理转义字符
                if (responseXml.startsWith("\"") && responseXml.endsWith("\"")) {
                    // Example: a body that Gson rejected but that starts and ends with a quote
                    // loses those two quotes, then has its escaped quote, \n, \r, \t and backslash
                    // sequences turned into the literal characters.
                    val inner = responseXml.substring(1, responseXml.length - 1)
                    inner
                        .replace("\\\"", "\"")
                        .replace("\\n", "\n")
                        .replace("\\r", "\r")
                        .replace("\\t", "\t")
                        .replace("\\\\", "\\")
                } else {
                    // 如果不是 JSON 字符串格式，直接使用原始响应
                    responseXml
                }
            }

            // 清理 XML 内容：移除多余的空白行和空格/制表符
            val cleanedXml = xmlContent!!
                .replace(Regex("\\s*\\n\\s*"), "\n")  // 清理每行前后的空格
                .trim()                                 // 移除首尾空白

            // 格式化 XML
            val formattedXml = formatXml(cleanedXml)
            
            // Set inside the write action and read by the second queued task. That task is queued
            // only after runWriteAction returns in the same event, so it sees the final value.
            var success = false
            // 使用 invokeLater 在 EDT 中执行写入操作，然后再次 invokeLater 刷新
            ApplicationManager.getApplication().invokeLater {
                // VFS changes such as setBinaryContent and createChildData must run in a write
                // action, which is why the write happens here on the event dispatch thread.
                ApplicationManager.getApplication().runWriteAction {
                    try {
                        // 优先使用 VFS API 写入文件
                        val file = VirtualFileManager.getInstance().findFileByNioPath(pomFile.toPath())
                        if (file != null) {
                            file.setBinaryContent(formattedXml.toByteArray(Charset.forName("UTF-8")))
                        } else {
                            // 文件不存在，先创建
                            val parentDir = VirtualFileManager.getInstance().findFileByNioPath(File(projectPath).toPath())
                            if (parentDir != null) {
                                // this is the PomService instance, passed as the requestor of the
                                // VFS event.
                                val newFile = parentDir.createChildData(this, "pom.xml")
                                newFile.setBinaryContent(formattedXml.toByteArray(Charset.forName("UTF-8")))
                            } else {
                                // 如果获取不到父目录，使用 Java IO
                                Files.writeString(pomFile.toPath(), formattedXml)
                                // 标记父目录为脏
                                val parentDirVFile = VirtualFileManager.getInstance().findFileByNioPath(File(projectPath).toPath())
                                // When the root directory is found as a VirtualFile, it is marked
                                // dirty and refreshed synchronously and recursively, so the VFS
                                // sees the file written through java.nio.
                                parentDirVFile?.let {
                                    VfsUtil.markDirtyAndRefresh(false, true, true, it)
                                }
                            }
                        }
                        
                        projectService.showNotification("POM file loaded successfully")
                        success = true
                    } catch (e: Exception) {
                        // 如果 VFS API 失败，回退到 Java IO
                        try {
                            // Any VFS failure, including one from creating the file, falls back to
                            // a plain write. Files.writeString encodes UTF-8, the same charset as
                            // the VFS branch.
                            Files.writeString(pomFile.toPath(), formattedXml)
                            projectService.showNotification("POM file loaded successfully")
                            success = true
                        } catch (ex: Exception) {
                            projectService.showErrorNotification("Failed to write POM file: ${ex.message}", ex)
                        }
                    }
                }
                
                // 在写入操作外部刷新文件
                ApplicationManager.getApplication().invokeLater {
                    // Runs outside the write action. After a failed write there is no refresh and
                    // no reimport.
                    if (success) {
                        // 使用 refreshAndFindFileByNioPath 确保文件被刷新并能找到
                        val refreshedFile = VirtualFileManager.getInstance().refreshAndFindFileByNioPath(pomFile.toPath())
                        refreshedFile?.let {
                            VfsUtil.markDirtyAndRefresh(false, false, false, it)
                        }
                        
                        // 触发 Maven 项目重新导入
                        triggerMavenReimportIfAvailable(project)
                    }
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the calling coroutine ends as cancelled instead of
            // showing the cancellation as a load error.
            throw e
        } catch (e: Exception) {
            // Any other failure before the write is queued, such as a failed request or a missing
            // base path, goes first to handleApiError and then to an error notification.
            projectService.handleApiError(e)
            projectService.showErrorNotification("Failed to load POM file: ${e.message}", e)
        }
    }

    /**
     * 触发 Maven 项目重新导入（如果 Maven 插件可用）
     */
    private fun triggerMavenReimportIfAvailable(project: Project) {
        // 检查项目是否有效
        if (project.isDisposed) {
            // A disposed project is skipped before any service lookup.
            log.debug("Project is disposed, skipping Maven reimport")
            return
        }
        // 检查 Maven 插件是否可用
        if (!isMavenPluginAvailable()) {
            log.debug("Maven plugin is not available, skipping reimport")
            return
        }

        // Errors from the service lookup or from reimport are logged as warnings and swallowed, so
        // a pom.xml already written is still reported as loaded.
        try {
            // 获取 MavenReimporter 服务
            val mavenReimporter = project.getService(MavenReimporter::class.java)
            // When the project has no MavenReimporter service, the lookup yields null and this is
            // only logged at debug level.
            if (mavenReimporter != null) {
                log.info("Triggering Maven project reimport...")
                // 触发重新导入
                mavenReimporter.reimport()
                projectService.log("Maven project reimport triggered")
            } else {
                log.debug("MavenReimporter service not available")
            }
        } catch (e: Exception) {
            // 记录错误，不影响文件操作的成功
            log.warn("Failed to trigger Maven reimport: ${e.message}", e)
        }
    }

    /**
     * 检查 Maven 插件是否可用
     */
    private fun isMavenPluginAvailable(): Boolean {
        val mavenPluginId = PluginId.getId(MAVEN_PLUGIN_ID)
        val mavenPlugin = PluginManagerCore.getPlugin(mavenPluginId)
        // getPlugin yields null when the plugin is not installed, and comparing with true turns
        // that into false. Only an installed, enabled plugin counts.
        return mavenPlugin?.isEnabled == true
    }
}
