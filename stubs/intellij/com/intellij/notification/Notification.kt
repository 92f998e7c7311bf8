// Stand-in for the IntelliJ Platform's com.intellij.notification Notification, NotificationType, NotificationGroup, NotificationGroupManager and Notifications (see README: stubs/intellij).
package com.intellij.notification

import com.intellij.idea.PluginXml
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import java.util.concurrent.CopyOnWriteArrayList

enum class NotificationType { IDE_UPDATE, INFORMATION, WARNING, ERROR }

/** A message for the user ([content] is HTML), with [actions] shown as buttons, until it [expire]s. */
class Notification(val title: String, val content: String, val type: NotificationType) {
    val actions: MutableList<AnAction> = CopyOnWriteArrayList()
    private val expireListeners = CopyOnWriteArrayList<Runnable>()

    @Volatile
    var isExpired: Boolean = false
        private set

    fun addAction(action: AnAction): Notification = apply { actions += action }

    fun whenExpired(listener: Runnable): Notification = apply { expireListeners += listener }

    fun expire() {
        if (isExpired) return
        isExpired = true
        expireListeners.forEach { it.run() }
    }

    /** Shows this notification in the window of [project] (in every window when null). */
    fun notify(project: Project?) =
        (project?.messageBus ?: ApplicationManager.getApplication().messageBus).syncPublisher(Notifications.TOPIC).notify(this)
}

class NotificationGroup {
    fun createNotification(content: String, type: NotificationType): Notification = Notification("", content, type)

    fun createNotification(title: String, content: String, type: NotificationType): Notification = Notification(title, content, type)
}

/** The notification groups that plugin.xml registers (`<notificationGroup id=...>`). */
class NotificationGroupManager {
    fun getNotificationGroup(groupId: String): NotificationGroup {
        check(PluginXml.plugin?.extensions("notificationGroup")?.any { it.getAttributeValue("id") == groupId } == true) {
            "Notification group '$groupId' is not registered in plugin.xml"
        }
        return NotificationGroup()
    }

    companion object {
        @JvmStatic
        fun getInstance(): NotificationGroupManager = ApplicationManager.getApplication().getService(NotificationGroupManager::class.java)
    }
}

/** Receives the notifications shown; the host's window subscribes on its project's message bus. */
fun interface Notifications {
    fun notify(notification: Notification)

    companion object {
        @JvmField
        val TOPIC = Topic(Notifications::class.java)
    }
}
