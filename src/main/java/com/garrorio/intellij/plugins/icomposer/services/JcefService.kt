/*
 * Owns one embedded Chromium browser per project, with a JavaScript bridge to it.
 * createBrowserComponent must run first. It builds the browser and a JS query, and adds a load
 * handler that, after each page load, defines window.javaInterface.sendToJava so page scripts can
 * post strings back through that query. The other methods act on the stored browser; before it
 * exists they do nothing, or they fail the returned future. dispose releases the query and then
 * the browser.
 */
package com.garrorio.intellij.plugins.icomposer.services

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.ui.jcef.JBCefApp
import com.intellij.ui.jcef.JBCefBrowser
import com.intellij.ui.jcef.JBCefBrowserBase
import com.intellij.ui.jcef.JBCefJSQuery
import java.util.concurrent.CompletableFuture
import javax.swing.JComponent
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.handler.CefLoadHandlerAdapter

@Service(Service.Level.PROJECT)
class JcefService(private val project: Project) {
    
    private val LOG = Logger.getInstance(JcefService::class.java)
    
    /**
     * Null until createBrowserComponent succeeds; every method below checks it and skips its work
     * while it is null.
     */
    private var browser: JBCefBrowserBase? = null
    /**
     * Query shared by the injected bridge script, the logging handler and any handler added
     * through addJavaScriptMessageHandler.
     */
    private var jsQuery: JBCefJSQuery? = null
    
    init {
        LOG.info("JcefService initialized for project: ${project.name}")
    }
    
    /**
     * Check if JCEF is supported in this IDE version
     */
    fun isJcefSupported(): Boolean {
        return JBCefApp.isSupported()
    }
    
    /**
     * Create a JCEF browser component
     * @param url The URL to load
     * @return JComponent for the browser
     */
    fun createBrowserComponent(url: String = "about:blank"): JComponent? {
        // Returns null instead of throwing when JCEF is unavailable, so callers must cope with
        // having no component.
        if (!isJcefSupported()) {
            LOG.warn("JCEF is not supported in this IDE")
            return null
        }
        
        return try {
            browser = JBCefBrowser.createBuilder()
                .setUrl(url)
                .build()
            
            val currentBrowser = browser!!
            // Created right after the browser is built; onLoadEnd injects the bridge only when
            // this field is non-null.
            jsQuery = JBCefJSQuery.create(currentBrowser)
            
            // Setup JS message handler
            jsQuery?.addHandler { message ->
                LOG.info("JS Query received: $message")
                null // Return null for no response
            }
            
            // Inject JavaScript bridge after page loads
            currentBrowser.jbCefClient.addLoadHandler(object : CefLoadHandlerAdapter() {
                // Runs after each load, so window.javaInterface is defined again after every
                // navigation.
                override fun onLoadEnd(cefBrowser: CefBrowser, cefFrame: CefFrame, httpStatusCode: Int) {
                    injectJavaScriptBridge()
                }
            }, currentBrowser.cefBrowser)
            
            browser?.component
        } catch (e: Exception) {
            LOG.error("Error creating JCEF browser", e)
            null
        }
    }
    
    /**
     * Load a URL in the browser
     */
    fun loadUrl(url: String) {
        browser?.loadURL(url)
    }
    
    /**
     * Execute JavaScript in the browser
     */
    fun executeJavaScript(script: String, callback: ((String?) -> Unit)? = null) {
        browser?.let { currentBrowser ->
            currentBrowser.cefBrowser.apply {
                val url = currentBrowser.cefBrowser.url
                // The URL argument and 0 are the script origin and start line that CEF uses for
                // error reporting; an empty string stands in when the browser has no URL yet.
                executeJavaScript(script, url ?: "", 0)
                // The callback fires at once with null, not with a script result;
                // executeJavaScriptWithResult is the method that returns a value.
                callback?.invoke(null)
            }
        }
    }
    
    /**
     * Execute JavaScript and wait for result
     */
    fun executeJavaScriptWithResult(script: String): CompletableFuture<String> {
        val future = CompletableFuture<String>()
        
        browser?.let { currentBrowser ->
            val tempQuery = JBCefJSQuery.create(currentBrowser)
            tempQuery.addHandler { result ->
                future.complete(result)
                tempQuery.dispose()
                null
            }
            
            // Wrap script to send result
            val wrappedScript = """
                (function() {
                    try {
                        const result = (function() { $script })();
                        ${tempQuery.inject("result != null ? JSON.stringify(result) : 'null'")}
                    } catch(e) {
                        ${tempQuery.inject("'Error: ' + e.message")}
                    }
                })();
            """.trimIndent()
            
            // Execution is queued on the UI thread; the future completes only when the query
            // handler receives the reply.
            ApplicationManager.getApplication().invokeLater {
                currentBrowser.cefBrowser.let { cefBrowser ->
                    val url = cefBrowser.url ?: ""
                    cefBrowser.executeJavaScript(wrappedScript, url, 0)
                }
            }
        } ?: run {
            // Without a browser the future fails at once rather than waiting forever.
            future.completeExceptionally(IllegalStateException("Browser not initialized"))
        }
        
        return future
    }
    
    /**
     * Inject JavaScript bridge to communicate between Java and JS
     */
    private fun injectJavaScriptBridge() {
        // Skipped when either the query or the browser is missing, and then page code has no
        // window.javaInterface.
        jsQuery?.let { query ->
            browser?.let { currentBrowser ->
                val bridgeScript = """
                    window.javaInterface = {
                        sendToJava: function(message) {
                            ${query.inject("message")}
                        }
                    };
                    console.log("Java interface injected");
                """.trimIndent()
                
                currentBrowser.cefBrowser.executeJavaScript(bridgeScript, currentBrowser.cefBrowser.url ?: "", 0)
            }
        }
    }
    
    /**
     * Add a message handler for JavaScript messages
     */
    fun addJavaScriptMessageHandler(handler: (String) -> Unit) {
        // Adds this handler to those already on the shared query rather than replacing them;
        // before the browser exists it does nothing.
        jsQuery?.addHandler { message ->
            handler(message)
            null
        }
    }
    
    /**
     * Execute JavaScript in a specific frame
     */
    fun executeJavaScriptInFrame(script: String, frameName: String? = null) {
        browser?.cefBrowser?.let { cefBrowser ->
            val frame = if (frameName != null) {
                // An unknown frame name yields no frame, and then nothing runs.
                cefBrowser.getFrameByName(frameName)
            } else {
                cefBrowser.mainFrame
            }
            frame?.executeJavaScript(script, cefBrowser.url ?: "", 0)
        }
    }
    
    /**
     * Dispose resources
     */
    fun dispose() {
        // The query is disposed before the browser it was created from.
        jsQuery?.dispose()
        browser?.dispose()
        LOG.info("JcefService disposed for project: ${project.name}")
    }
    
    /**
     * Get the browser
     */
    fun getBrowser(): JBCefBrowserBase? = browser
}
