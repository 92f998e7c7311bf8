package com.garrorio.intellij.plugins.icomposer

import com.garrorio.intellij.plugins.icomposer.settings.IComposerSettingsConfigurable
import com.intellij.idea.Main
import com.intellij.idea.ProjectFrame
import com.intellij.notification.Notification
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.sun.net.httpserver.HttpServer
import standin.server.PlatformServer
import java.awt.Component
import java.awt.Container
import java.awt.Window
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future
import javax.swing.AbstractButton
import javax.swing.JComboBox
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.SwingUtilities
import javax.swing.text.JTextComponent

/**
 * Test helper: the server stand-in started twice (MC and Test, each with its own state) and a fresh project
 * folder opened in the IDE stand-in, with the plugin's settings applied through its own settings page.
 */
class IdeFixture(settings: Map<String, Any> = emptyMap(), configure: Boolean = true) : AutoCloseable {
    val mc: HttpServer = PlatformServer.start(0, File("stubs/server/seed"))
    val test: HttpServer = PlatformServer.start(0, File("stubs/server/seed"))
    val mcUrl = "http://127.0.0.1:${mc.address.port}"
    val testUrl = "http://localhost:${test.address.port}"
    val folder: File = Files.createTempDirectory("icomposer").toFile()
    var window: ProjectFrame = Main.openProject(folder.toPath())
        private set
    val project: Project get() = window.project

    init {
        window.startupActivities.get()
        if (configure) applySettings(defaults() + settings)
    }

    fun defaults(): Map<String, Any> = mapOf(
        "MC URL:" to mcUrl, "MC User Name:" to "developer", "MC Password:" to "demo123", "MC Tenant Code:" to "DEMO",
        "DEV URL:" to testUrl, "DEV uses the MC user, password and tenant" to true
    )

    /** Fills the settings page's fields, found by their labels, and applies it; returns apply's error, if any. */
    fun applySettings(values: Map<String, Any>): String? = onEdt {
        val page = IComposerSettingsConfigurable(project)
        val panel = page.createComponent() as Container
        page.reset()
        values.forEach { (label, value) -> setField(panel, label, value) }
        try { page.apply(); null } catch (e: Exception) { e.message } finally { page.disposeUIResources() }
    }

    /** Chooses the action as the menu does, on another thread, because it may open a modal dialog. */
    fun perform(actionId: String): Future<Boolean> = CompletableFuture.supplyAsync { Main.performAction(project, actionId) }

    fun notification(text: String, seconds: Int = 60): Notification =
        poll(seconds, "notification '$text' in ${window.notifications.map { it.content }}") {
            window.notifications.firstOrNull { it.content.contains(text) }
        }

    fun dialog(title: String, seconds: Int = 60): JDialog = poll(seconds, "dialog '$title'") {
        Window.getWindows().filterIsInstance<JDialog>().firstOrNull { it.isShowing && it.title.contains(title) }
    }

    fun click(root: Container, text: String) = onEdt {
        val button = all(root).filterIsInstance<AbstractButton>().first { it.text == text && it.isShowing }
        button.doClick()
    }

    fun file(path: String) = File(folder, path)

    /** Closes the project window, which saves its state, and opens the folder again, as a restart of the IDE does. */
    fun reopen() {
        closeWindow()
        window = Main.openProject(folder.toPath())
        window.startupActivities.get()
    }

    /** Opens the file in the editor, where it becomes the selected file, and replaces the text of its document. */
    fun edit(path: String, text: String? = null) = onEdt {
        val vFile = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file(path))!!
        FileEditorManager.getInstance(project).openFile(vFile, true)
        if (text != null) FileDocumentManager.getInstance().getDocument(vFile)!!.setText(text)
    }

    /** Closes the window, which saves the state, and waits until the project is disposed. */
    private fun closeWindow() {
        val closed = project
        onEdt { window.frame.dispose() }
        poll(30, "the project to close") { closed.isDisposed.takeIf { it } }
    }

    override fun close() {
        closeWindow()
        mc.stop(0)
        test.stop(0)
        folder.deleteRecursively()
    }

    companion object {
        fun all(root: Component): List<Component> =
            listOf(root) + ((root as? Container)?.components?.flatMap { all(it) } ?: emptyList())

        fun setField(root: Container, label: String, value: Any) {
            val components = all(root)
            val index = components.indexOfFirst { (it is JLabel && it.text == label) || (it is AbstractButton && it.text == label) }
            require(index >= 0) { "No field '$label'" }
            when (val field = if (components[index] is AbstractButton) components[index] else components[index + 1]) {
                is JTextComponent -> field.text = value.toString()
                is AbstractButton -> if (field.isSelected != value) field.doClick()
                is JComboBox<*> -> field.selectedItem = value
            }
        }

        fun <T> onEdt(block: () -> T): T {
            if (SwingUtilities.isEventDispatchThread()) return block()
            var result: Result<T>? = null
            SwingUtilities.invokeAndWait { result = runCatching(block) }
            return result!!.getOrThrow()
        }

        fun <T : Any> poll(seconds: Int, what: String, probe: () -> T?): T {
            val end = System.currentTimeMillis() + seconds * 1000L
            while (System.currentTimeMillis() < end) {
                probe()?.let { return it }
                Thread.sleep(100)
            }
            throw AssertionError("Timed out waiting for $what")
        }
    }
}
