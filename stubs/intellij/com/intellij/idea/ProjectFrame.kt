// Part of the host of the IntelliJ Platform stand-in (see README: stubs/intellij): the window of a project.
package com.intellij.idea

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.options.ConfigurableProvider
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.IconLoader
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.wm.RegisterToolWindowTask
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTextArea
import javax.swing.JTree
import javax.swing.KeyStroke
import javax.swing.UIManager
import javax.swing.WindowConstants
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreePath

/**
 * The window of [project], built on the EDT: the File menu (Save All, Reload All from Disk, Settings…, Close
 * Project) and a menu per action group added to "MainMenu"; the project's file tree (double click opens a file);
 * the editor tabs; the tool windows (plugin.xml's and "Notifications", whose tab lists the notifications shown);
 * and the notifications panel.
 */
class ProjectFrame internal constructor(val project: ProjectImpl) {
    val frame = JFrame("${project.name} - IDE stand-in")

    /** Every notification shown in this window, oldest first; expired ones stay listed (see Notification.isExpired). */
    val notifications: MutableList<Notification> = CopyOnWriteArrayList()

    /** Done once the post-startup activities have run. */
    lateinit var startupActivities: Future<*>
        internal set

    private val folder: File = project.folder!!.toFile()
    private val tree = JTree(DefaultMutableTreeNode())
    private val notificationPanel = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }
    private val notificationHistory = JTextArea().apply { isEditable = false }
    private val refreshQueued = AtomicBoolean()

    private class Item(val file: File) {
        override fun toString(): String = file.name
    }

    init {
        frame.rootPane.putClientProperty(Project::class.java, project)
        frame.jMenuBar = menuBar()
        registerToolWindows()
        tree.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                val item = (tree.getPathForLocation(e.x, e.y)?.lastPathComponent as? DefaultMutableTreeNode)?.userObject as? Item
                if (e.clickCount == 2 && item != null && item.file.isFile) {
                    LocalFileSystem.getInstance().findFileByIoFile(item.file)?.let { FileEditorManager.getInstance(project).openFile(it, true) }
                }
            }
        })
        refreshTree()
        val refresher = Runnable {
            if (refreshQueued.compareAndSet(false, true)) ApplicationManager.getApplication().invokeLater { refreshQueued.set(false); refreshTree() }
        }
        VirtualFileManager.getInstance().refreshListeners += refresher
        Disposer.register(project) { VirtualFileManager.getInstance().refreshListeners -= refresher }
        project.messageBus.connect().subscribe(Notifications.TOPIC, Notifications { show(it) })

        val top = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, JScrollPane(tree), FileEditorManager.getInstance(project).component)
        top.dividerLocation = 260
        val center = JSplitPane(JSplitPane.VERTICAL_SPLIT, top, ToolWindowManager.getInstance(project).component)
        center.resizeWeight = 0.6
        frame.add(center, BorderLayout.CENTER)
        frame.add(JScrollPane(notificationPanel).apply {
            preferredSize = Dimension(320, 0)
            horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
            border = BorderFactory.createTitledBorder("Notifications")
        }, BorderLayout.EAST)
        frame.defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
        frame.addWindowListener(object : WindowAdapter() {
            override fun windowClosed(e: WindowEvent) {
                ApplicationManager.getApplication().saveAll()
                Disposer.dispose(project)
            }
        })
        frame.setSize(1280, 800)
        frame.isVisible = true
    }

    private fun menuBar() = JMenuBar().apply {
        fun item(text: String, key: Int, action: () -> Unit) = JMenuItem(text).apply {
            if (key != 0) accelerator = KeyStroke.getKeyStroke(key, InputEvent.CTRL_DOWN_MASK)
            addActionListener { action() }
        }
        add(JMenu("File").apply {
            add(item("Save All", KeyEvent.VK_S) { FileDocumentManager.getInstance().saveAllDocuments() })
            add(item("Reload All from Disk", 0) { VirtualFileManager.getInstance().syncRefresh() })
            add(item("Settings…", KeyEvent.VK_COMMA) { showSettings() })
            addSeparator()
            add(item("Close Project", 0) { frame.dispose() })
        })
        val actionManager = ActionManager.getInstance()
        for (group in (actionManager.getAction("MainMenu") as ActionGroup).getChildren(null).filterIsInstance<ActionGroup>()) {
            add(JMenu(group.templatePresentation.text).also { actionManager.fill(it, group) { project } })
        }
    }

    /** Shows the first `<projectConfigurable>` page of plugin.xml in the settings dialog. */
    fun showSettings() {
        // Only the first projectConfigurable entry of this plugin's plugin.xml is shown, on its
        // own. This differs from the platform's Settings dialog, which lists every registered
        // configurable page.
        val entry = PluginXml.plugin?.extensions("projectConfigurable")?.firstOrNull()
            ?: return JOptionPane.showMessageDialog(frame, "No settings pages")
        val provider = ServiceContainer.instantiate(Class.forName(entry.getAttributeValue("provider")), project) as ConfigurableProvider
        val page = provider.takeIf { it.canCreateConfigurable() }?.createConfigurable() ?: return
        ShowSettingsUtil.getInstance().editConfigurable(project, page)
    }

    private fun registerToolWindows() {
        val manager = ToolWindowManager.getInstance(project)
        for (entry in PluginXml.plugin?.extensions("toolWindow").orEmpty()) {
            val id = entry.getAttributeValue("id")
            try {
                val factory = Class.forName(entry.getAttributeValue("factoryClass")).getDeclaredConstructor().newInstance() as ToolWindowFactory
                if (!factory.shouldBeAvailable(project)) continue
                val icon = entry.getAttributeValue("icon")?.let { IconLoader.getIcon(it, factory.javaClass) }
                factory.createToolWindowContent(project, manager.registerToolWindow(RegisterToolWindowTask(id, icon)))
            } catch (t: Throwable) {
                LOG.warn("Skipping tool window $id", t)
            }
        }
        val notifications = manager.registerToolWindow(RegisterToolWindowTask("Notifications")).contentManager
        notifications.addContent(notifications.factory.createContent(JScrollPane(notificationHistory), "", false))
    }

    /** Rebuilds the file tree from disk, keeping the expanded folders expanded. */
    fun refreshTree() {
        val expanded = (0 until tree.rowCount).map { tree.getPathForRow(it) }.filter { tree.isExpanded(it) }
            .map { ((it.lastPathComponent as DefaultMutableTreeNode).userObject as Item).file }.toSet()
        fun node(file: File): DefaultMutableTreeNode = DefaultMutableTreeNode(Item(file)).also { node ->
            file.listFiles()?.sortedWith(compareBy({ it.isFile }, { it.name }))?.forEach { node.add(node(it)) }
        }
        val root = node(folder)
        tree.model = DefaultTreeModel(root)
        root.depthFirstEnumeration().toList().map { it as DefaultMutableTreeNode }
            .filter { (it.userObject as Item).file in expanded || it == root }
            .forEach { tree.expandPath(TreePath(it.path)) }
    }

    /** Lists [notification], prints it to standard output and shows it, with its actions as buttons, until it expires. */
    private fun show(notification: Notification) {
        notifications += notification
        println("Notification [${notification.type}] ${notification.title.ifEmpty { null }?.plus(": ") ?: ""}${notification.content}")
        ApplicationManager.getApplication().invokeLater {
            notificationHistory.append("[${notification.type}] ${notification.content}\n")
            val icon = UIManager.getIcon(
                when (notification.type) {
                    NotificationType.ERROR -> "OptionPane.errorIcon"
                    NotificationType.WARNING -> "OptionPane.warningIcon"
                    else -> "OptionPane.informationIcon"
                }
            )
            val content = notification.content.removePrefix("<html>").removeSuffix("</html>").replace("\n", "<br>")
            val row = JPanel(BorderLayout())
            val title = if (notification.title.isEmpty()) "" else "<b>${notification.title}</b><br>"
            row.add(JLabel("<html><body style='width: 200px'>$title$content</body></html>", icon, JLabel.LEADING))
            val buttons = JPanel(FlowLayout(FlowLayout.LEFT))
            notification.actions.forEach { action ->
                buttons.add(JButton(action.templatePresentation.text).apply {
                    addActionListener { ActionManager.getInstance().performAction(project, action) }
                })
            }
            row.add(buttons, BorderLayout.SOUTH)
            row.border = BorderFactory.createMatteBorder(0, 0, 1, 0, UIManager.getColor("Separator.foreground"))
            row.maximumSize = Dimension(Int.MAX_VALUE, row.preferredSize.height)
            notification.whenExpired {
                ApplicationManager.getApplication().invokeLater {
                    notificationPanel.remove(row)
                    notificationPanel.revalidate()
                    notificationPanel.repaint()
                }
            }
            if (notification.isExpired) return@invokeLater
            notificationPanel.add(row, 0)
            notificationPanel.revalidate()
            notificationPanel.repaint()
        }
    }

    companion object {
        private val LOG = Logger.getInstance(ProjectFrame::class.java)
    }
}
