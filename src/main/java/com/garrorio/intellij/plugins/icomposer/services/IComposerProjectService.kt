/*
 * Acts as the per-project hub that the plugin's feature services are built around: it creates one
 * ApiClient and a set of services, each constructed with this instance, and gives them shared
 * settings access, logging, notifications and configuration. Log lines get a timestamp, are
 * appended to an in-memory buffer under its own lock, are echoed to the IDE log, and then trigger
 * every registered listener. Notifications are recorded in a history list that caps how many of
 * each type, and how many in total, stay visible by expiring the oldest first. getConfig reads the
 * settings and stored passwords, and when required values are blank it shows a dialog that offers
 * to open the settings page. A blank mcUrl then throws, while the other gaps still return a
 * config. handleApiError turns ApiClient exceptions into error notifications according to their
 * status code.
 */
package com.garrorio.intellij.plugins.icomposer.services

import com.garrorio.intellij.plugins.icomposer.api.services.MultiBranchApiService
import com.garrorio.intellij.plugins.icomposer.common.ApiClient
import com.garrorio.intellij.plugins.icomposer.common.CommonTools
import com.garrorio.intellij.plugins.icomposer.settings.BranchMode
import com.garrorio.intellij.plugins.icomposer.settings.IComposerSettingsConfigurable
import com.garrorio.intellij.plugins.icomposer.settings.IComposerSettingsState
import com.garrorio.intellij.plugins.icomposer.settings.PasswordManager
import com.intellij.execution.filters.TextConsoleBuilderFactory
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.notification.Notification
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.wm.ToolWindowManager
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Registered at project level, so the platform keeps one instance per open project and passes that
 * project to the constructor.
 */
@Service(Service.Level.PROJECT)
class IComposerProjectService(val project: Project) {

    private val LOG = Logger.getInstance(IComposerProjectService::class.java)
    /**
     * Holds all text written by log() since creation or the last clearLog(); every read and write
     * happens inside synchronized(outputBuffer), so calls from different threads do not interleave
     * within a line.
     */
    private val outputBuffer = StringBuilder()
    
    val apiClient = ApiClient(this)
    
    /**
     * Property initializers run in declaration order, so any of these constructors that reads this
     * service while it is being built sees only the fields declared above it.
     */
    val authService = AuthService(this)
    val apiService = ApiService(this)
    val functionService = FunctionService(this)
    val dataModelService = DataModelService(this)
    val batchService = BatchService(this)
    val reloadService = ReloadService(this)
    val pushService = PushService(this)
    val loadSdkService = LoadSdkService(this)
    val pomService = PomService(this)
    val lingmaService = LingmaService(this)
    val docService = DocService(this)
    val testService = TestService(this)
    val multiBranchApiService = MultiBranchApiService(this)
    val configService = ConfigService(this)
    val hashService = HashService(this)
    val changeDetectionService = ChangeDetectionService(this)
    val metadataService = MetadataService(this)
    val aiChatService = AiChatService(this)
    val portalEnvService = PortalEnvService(this)
    val cliCacheService = CliCacheService(this)

    // 添加用于跟踪当前正在执行的命令
    var currentCommandName: String? = null

    /**
     * Starts false; nothing in this class reads or changes it.
     */
    var hasTipToken: Boolean = false

    // For proper notification management
    private var currentNotification: Notification? = null
    /**
     * Tracks the latest error notification so it can be expired before a newer error replaces it.
     */
    private var currentErrorNotification: Notification? = null
    
    // 通知数量控制常量
    private val maxErrorNotifications: Int = 2
    /**
     * Per-type caps used by cleanupNotificationsByType: a type at or above its cap is trimmed to
     * cap minus one before the new notification is added, so the count ends at the cap.
     */
    private val maxWarningNotifications: Int = 3  
    private val maxInfoNotifications: Int = 4
    /**
     * Overall cap, enforced by cleanupNotificationHistory after each notification is shown.
     */
    private val maxTotalNotifications: Int = 5
    
    // 通知历史列表，用于管理和清理
    private val notificationHistory = mutableListOf<Notification>()

    /**
     * Copy-on-write lets log() iterate over a snapshot while another thread adds or removes a
     * listener, without a ConcurrentModificationException.
     */
    private val logListeners = CopyOnWriteArrayList<LogListener>()

    /**
     * The callback carries no data, so a listener calls getLogContent() to read the current
     * buffer.
     */
    interface LogListener {
        fun onLogUpdated()
    }

    init {
        LOG.info("IComposer plugin initialized for project: ${project.name}")
        // Request the hash sync service so it gets created; failures are ignored
        try {
            // Asking the project for the service makes the platform create it; any exception is
            // swallowed so that construction of this service still completes.
            project.getService(HashSyncService::class.java)
        } catch (e: Exception) {
        }
    }

    /**
     * Builds a new CommonTools on every call; nothing is cached.
     */
    fun getCommonTools(): CommonTools {
        return CommonTools(this)
    }

    /**
     * The settings are looked up on every call, so the getters below always reflect the current
     * stored values.
     */
    fun getSettingsState(): IComposerSettingsState {
        return IComposerSettingsState.getInstance(project)
    }

    fun isMultipleBranchEnabled(): Boolean {
        return getSettingsState().multipleBranchEnabled
    }
    
    fun isHotfixMode(): Boolean {
        return getSettingsState().isHotfixMode
    }
    
    fun getBranchMode(): BranchMode {
        return getSettingsState().branchMode
    }
    
    fun getGitAddress(): String {
        return getSettingsState().gitAddress
    }
    
    fun getBranchName(): String {
        return getSettingsState().branchName
    }

    fun addLogListener(listener: LogListener) {
        logListeners.add(listener)
    }

    fun removeLogListener(listener: LogListener) {
        logListeners.remove(listener)
    }

    /**
     * Order matters: the buffer is updated before listeners run, so a listener that calls
     * getLogContent() already sees the new line. Listeners run on the caller's thread and outside
     * the lock.
     */
    fun log(message: String) {
        // ISO_LOCAL_DATE_TIME has no zone offset, so a message "done" becomes "[<local date-time>]
        // done" followed by a newline.
        val timestamp = LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
        val logMessage = "[$timestamp] $message"
        synchronized(outputBuffer) { outputBuffer.append(logMessage).append("\n") }
        LOG.info(logMessage)
        logListeners.forEach { it.onLogUpdated() }
    }

    fun getLogContent(): String {
        // Returns a copy of the buffer, so later appends do not change the string the caller
        // holds.
        return synchronized(outputBuffer) { outputBuffer.toString() }
    }

    fun clearLog() {
        synchronized(outputBuffer) { outputBuffer.clear() }
        logListeners.forEach { it.onLogUpdated() }
    }

    /**
     * Expires both tracked references and every entry in the history, then resets the state so
     * that later calls start from empty.
     */
    fun clearAllNotifications() {
        // 清理所有引用的通知
        currentNotification?.expire()
        currentErrorNotification?.expire()
        
        // 清理历史列表中的所有通知
        notificationHistory.forEach { it.expire() }
        notificationHistory.clear()

        currentNotification = null
        currentErrorNotification = null
    }

    // Show a temporary notification that disappears after a delay
    fun showTemporaryNotification(message: String, type: NotificationType = NotificationType.INFORMATION, timeoutMs: Long = 3000) {
        // Goes through createAndShowNotification, so the notification enters the history, but it
        // skips the per-type cap and does not replace currentNotification.
        val notification = createAndShowNotification(message, type)

        // Schedule to expire the notification after the specified timeout
        ApplicationManager.getApplication().executeOnPooledThread {
            // The sleep happens on a pooled thread, so the caller is not blocked for timeoutMs
            // (3000 ms by default) before the notification expires.
            Thread.sleep(timeoutMs)
            notification.expire()
        }
    }

    fun showNotification(message: String, type: NotificationType = NotificationType.INFORMATION) {
        // 根据通知类型清理相应数量的同类通知
        cleanupNotificationsByType(type)
        
        // An error first expires the previously tracked error. Other types simply overwrite
        // currentNotification, and the older one stays visible, limited only by the caps.
        when (type) {
            NotificationType.ERROR -> {
                currentErrorNotification?.expire()
                currentErrorNotification = createAndShowNotification(message, type)
            }
            else -> {
                currentNotification = createAndShowNotification(message, type)
            }
        }
        
        // 清理整体通知历史
        cleanupNotificationHistory()
    }
    
    /**
     * 创建并显示通知，同时管理通知历史
     */
    private fun createAndShowNotification(message: String, type: NotificationType): Notification {
        // Notifications are created in the "IComposer Notifications" group and displayed in this
        // project at once.
        val notification = NotificationGroupManager.getInstance()
            .getNotificationGroup("IComposer Notifications")
            .createNotification(message, type)
            .apply {
                notify(project)
            }
        
        // 添加到历史记录
        notificationHistory.add(notification)
        
        // Every notification made here is appended to the end of the history, so index 0 is always
        // the oldest entry.
        return notification
    }
    
    /**
     * 根据通知类型清理同类型的旧通知
     */
    private fun cleanupNotificationsByType(newType: NotificationType) {
        // 移除已过期的通知
        notificationHistory.removeAll { it.isExpired }
        
        // 获取当前相同类型的通知
        val sameTypeNotifications = notificationHistory.filter { 
            // filter keeps the history order, so the front of this list holds the oldest
            // notifications of the same type.
            getNotificationType(it) == newType 
        }
        
        // 根据类型确定最大数量
        val maxForType = when (newType) {
            // The when lists every NotificationType constant and has no else, so IDE_UPDATE is
            // counted against the information cap.
            NotificationType.ERROR -> maxErrorNotifications
            NotificationType.WARNING -> maxWarningNotifications
            NotificationType.INFORMATION -> maxInfoNotifications
            NotificationType.IDE_UPDATE -> maxInfoNotifications  // Treat as info
        }
        
        // 如果同类型通知过多，清理最旧的几个
        if (sameTypeNotifications.size >= maxForType) {
            // Example: with four INFORMATION entries and a cap of 4, take(4 - 4 + 1) expires the
            // single oldest one, which leaves three; the new notification brings the count back to
            // 4.
            val toRemove = sameTypeNotifications.take(sameTypeNotifications.size - maxForType + 1)
            toRemove.forEach { notification ->
                notification.expire()
                notificationHistory.remove(notification)
            }
        }
    }
    
    /**
     * Get the type of a notification for cleanup decisions
     */
    private fun getNotificationType(notification: Notification): NotificationType {
        // Reads the type the notification was created with, which is the type
        // cleanupNotificationsByType compares against.
        return notification.type
    }
    
    /**
     * 清理通知历史，保持在合理范围内
     */
    private fun cleanupNotificationHistory() {
        // 移除已过期的通知
        notificationHistory.removeAll { it.isExpired }
        
        // 如果总数量仍然过多，清理最旧的
        while (notificationHistory.size > maxTotalNotifications) {
            // Removes from the front, which is the oldest entry. Example: seven live entries with
            // a cap of 5 expire the two oldest.
            val oldestNotification = notificationHistory.removeFirstOrNull()
            oldestNotification?.expire()
        }
    }

    // Show an error notification with optional detailed error information
    fun showErrorNotification(message: String, error: Throwable? = null) {
        // Example: "Push failed" with an error whose message is "timeout" becomes "Push failed:
        // timeout"; an error without a message gives "Push failed: null".
        val errorMessage = if (error != null) "$message: ${error.message}" else message

        // 专门的错误通知清理逻辑 - 确保只保留最新的错误
        cleanupNotificationsByType(NotificationType.ERROR)
        currentErrorNotification?.expire()
        
        val notification = NotificationGroupManager.getInstance()
            .getNotificationGroup("IComposer Notifications")
            .createNotification(errorMessage, NotificationType.ERROR)

        // Add action to view details in console
        val action = object : AnAction("Open Console") {
            // errorMessage is captured when the notification is built, so the console shows the
            // same text as the notification.
            override fun actionPerformed(e: AnActionEvent) {
                ApplicationManager.getApplication().invokeLater {
                    showInConsole(project, errorMessage)
                }
            }
        }

        notification.addAction(action)
        // The notification is displayed before it is added to the history, and
        // cleanupNotificationHistory then applies the overall cap.
        notification.notify(project)

        // 更新当前通知引用和历史记录
        currentErrorNotification = notification
        notificationHistory.add(notification)

        // 同时执行整体清理以保持数量限制
        cleanupNotificationHistory()

        // Log the error if provided
        if (error != null) {
            // Only errors that come with a Throwable reach the IDE log; message-only errors appear
            // in the notification alone.
            LOG.error(errorMessage, error)
        }
    }

    /**
     * The project parameter shadows the service's project property; both callers pass the same
     * project.
     */
    private fun showInConsole(project: Project, content: String) {
        ApplicationManager.getApplication().invokeLater {
            try {
                // Use the run console to display error details
                val consoleBuilder = TextConsoleBuilderFactory.getInstance()
                    .createBuilder(project)

                // Each call builds a new console view that holds only this content.
                val console = consoleBuilder.console

                // Print the content to the console
                console.print(content + "\n", ConsoleViewContentType.NORMAL_OUTPUT)

                // Show the console in the tool window
                val toolWindowManager = ToolWindowManager.getInstance(project)
                // Returns null when no tool window with the id "Notifications" is registered,
                // which leads to the else branch.
                val toolWindow = toolWindowManager.getToolWindow("Notifications")

                if (toolWindow != null) {
                    // Get the content manager of the tool window
                    val contentManager = toolWindow.contentManager
                    val factory = contentManager.factory
                    // "IComposer console" is the display name that findContent looks for on the
                    // next call; false creates the tab as not lockable.
                    val contentUI = factory.createContent(console.component, "IComposer console", false)

                    // Replace an earlier console of ours, keep the tool window's own contents, and show ours
                    contentManager.findContent("IComposer console")?.let { contentManager.removeContent(it, true) }
                    contentManager.addContent(contentUI)
                    contentManager.setSelectedContent(contentUI)

                    // Activate the tool window
                    toolWindow.activate(null)
                } else {
                    // Failures are reported through showNotification, so they are also subject to
                    // the error cap.
                    showNotification("Unable to find message panel", NotificationType.ERROR)
                }
            } catch (e: Exception) {
                showNotification("Failed to open console: ${e.message}", NotificationType.ERROR)
            }
        }
    }

    /**
     * Puts the whole log buffer into a single information notification.
     */
    private fun showConsoleLog() {
        val logContent = getLogContent()
        showNotification("Error Details:\n$logContent", NotificationType.INFORMATION)
    }

    fun getConfig(): IComposerConfig {
        val settings = IComposerSettingsState.getInstance(project)
        val mcUrl = settings.mcUrl
        val testUrl = settings.testUrl
        val mcUserName = settings.mcUserName
        // Passwords come from PasswordManager, looked up by project and user name, not from the
        // settings state.
        val mcUserPassword = PasswordManager.getMcUserPassword(project, mcUserName)
        val testUserName = settings.testUserName
        val testUserPassword = PasswordManager.getTestUserPassword(project, testUserName)
        val mcTenantCode = settings.mcTenantCode
        val testTenantCode = settings.testTenantCode

        // The order of the checks matters: only a blank mcUrl throws, and the later checks run
        // only when mcUrl is set.
        if (mcUrl.isBlank()) {
            val openSettings = "Open Settings"
            val message = "Please set mcUrl in settings.json"
            // invokeAndWait runs the dialog on the UI thread and blocks until it closes, so
            // exitCode holds the user's choice; 0 means the first button, "Open Settings", was
            // pressed.
            var exitCode = 2
            ApplicationManager.getApplication().invokeAndWait {
                exitCode = Messages.showOkCancelDialog(
                    project,
                    message,
                    "Configuration Error",
                    openSettings,
                    "Cancel",
                    null
                )
            }
            if (exitCode == 0) { // OK button clicked
                ApplicationManager.getApplication().invokeAndWait {
                    val configurable = IComposerSettingsConfigurable(project)
                    ShowSettingsUtil.getInstance().editConfigurable(project, configurable)
                }
            }
            // Thrown even if the user fixes the settings in the dialog, so the caller has to call
            // getConfig again to pick up the new URL.
            throw IllegalArgumentException("GarroRio API URL is not configured")
        } else if (mcUserName.isBlank() || mcUserPassword.isBlank() || mcTenantCode.isBlank()) {
            val openSettings = "Open Settings"
            val message = "Please set mcUserName, mcUserPassword, and mcTenantCode in settings.json"
            var exitCode = 2
            ApplicationManager.getApplication().invokeAndWait {
                exitCode = Messages.showOkCancelDialog(
                    project,
                    message,
                    "Configuration Error",
                    openSettings,
                    "Cancel",
                    null
                )
            }
            if (exitCode == 0) { // OK button clicked
                ApplicationManager.getApplication().invokeAndWait {
                    val configurable = IComposerSettingsConfigurable(project)
                    ShowSettingsUtil.getInstance().editConfigurable(project, configurable)
                }
            }
            return IComposerConfig(
                mcUrl = mcUrl,
                testUrl = testUrl,
                mcUserName = mcUserName,
                mcUserPassword = mcUserPassword,
                testUserName = testUserName,
                testUserPassword = testUserPassword,
                mcTenantCode = mcTenantCode,
                testTenantCode = testTenantCode
            )
        } else if (!isMultipleBranchEnabled() && testUrl.isNotBlank() &&
            (testUserName.isBlank() || testUserPassword.isBlank() || testTenantCode.isBlank())
        ) {
                val openSettings = "Open Settings"
                val message = "Please set testUserName, testUserPassword, and testTenantCode in settings.json"
                var exitCode = 2
                ApplicationManager.getApplication().invokeAndWait {
                    exitCode = Messages.showOkCancelDialog(
                        project,
                        message,
                        "Configuration Error",
                        openSettings,
                        "Cancel",
                        null
                    )
                }
                if (exitCode == 0) { // OK button clicked
                    ApplicationManager.getApplication().invokeAndWait {
                        val configurable = IComposerSettingsConfigurable(project)
                        ShowSettingsUtil.getInstance().editConfigurable(project, configurable)
                    }
                }
                return IComposerConfig(
                    mcUrl = mcUrl,
                    testUrl = testUrl,
                    mcUserName = mcUserName,
                    mcUserPassword = mcUserPassword,
                    testUserName = testUserName,
                    testUserPassword = testUserPassword,
                    mcTenantCode = mcTenantCode,
                    testTenantCode = testTenantCode
                )
        } else {
            return IComposerConfig(
                mcUrl = mcUrl,
                testUrl = testUrl,
                mcUserName = mcUserName,
                mcUserPassword = mcUserPassword,
                testUserName = testUserName,
                testUserPassword = testUserPassword,
                mcTenantCode = mcTenantCode,
                testTenantCode = testTenantCode
            )
        }
    }

    /**
     * When noShowMessage is true, every branch does nothing, so the error is neither shown nor
     * logged here.
     */
    fun handleApiError(error: Throwable, noShowMessage: Boolean = false) {
        if (error is ApiClient.ApiException) {
            when (error.statusCode) {
                400 -> {
                    if (!noShowMessage) {
                        showErrorNotification("Bad Request: ${error.responseBody}")
                    }
                }

                // 401 and 403 share one message, and the response body is not shown for them.
                401, 403 -> {
                    if (!noShowMessage) {
                        showErrorNotification("Unauthorized or Forbidden. Credentials might be invalid. Open Settings to verify and retry.")
                    }
                }

                else -> {
                    if (!noShowMessage) {
                        showErrorNotification("Request failed: ${error.statusCode} ${error.responseBody}")
                    }
                }
            }
        } else {
            if (!noShowMessage) {
                showErrorNotification("Failed: ${error.message}")
            }
        }
    }

    // IComposerConfig 数据类定义
    data class IComposerConfig(
        val mcUrl: String,
        val testUrl: String,
        val mcUserName: String,
        val mcUserPassword: String,
        val testUserName: String,
        val testUserPassword: String,
        val mcTenantCode: String,
        val testTenantCode: String
    )
}
