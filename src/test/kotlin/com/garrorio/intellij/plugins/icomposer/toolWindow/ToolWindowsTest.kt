/*
 * Opens the plugin's tool windows through ToolWindowManager and checks them from the Swing side.
 * The log window's text area must show a token update, and Clear Log must empty it. The action
 * tree must list the main actions, and a double click on Update Tokens must run it. The project
 * service's log must keep every line whole while four threads log and add listeners at the same
 * time.
 */
package com.garrorio.intellij.plugins.icomposer.toolWindow

import com.garrorio.intellij.plugins.icomposer.IdeFixture
import com.garrorio.intellij.plugins.icomposer.services.IComposerProjectService
import com.intellij.openapi.wm.ToolWindowManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.event.MouseEvent
import java.util.concurrent.Executors
import javax.swing.JTextArea
import javax.swing.JTree

class ToolWindowsTest {
    private fun open(ide: IdeFixture, id: String) = IdeFixture.onEdt {
        // Activates the window before returning its content component. The !! fails the test at
        // once if the id is not registered.
        ToolWindowManager.getInstance(ide.project).getToolWindow(id)!!.also { it.activate(null) }.contentManager.component
    }

    @Test
    fun `the log tool window follows the log and Clear Log empties it`() = IdeFixture().use { ide ->
        val panel = open(ide, "IComposer Log")
        val area = IdeFixture.all(panel).filterIsInstance<JTextArea>().single()
        ide.perform("IComposer.UpdateTokens").get()
        // The log is filled after the action returns, so the text area is read on the EDT again on
        // each poll until the success line shows up.
        IdeFixture.poll(30, "the log line") { true.takeIf { IdeFixture.onEdt { area.text }.contains("MC token updated successfully") } }
        ide.click(panel, "Clear Log")
        // Clear Log counts as done once the earlier "Updating tokens" line is gone from the area.
        IdeFixture.poll(5, "an emptied log") { true.takeIf { !IdeFixture.onEdt { area.text }.contains("Updating tokens") } }
        // Ends the block with Unit so the test function returns Unit, since JUnit Jupiter does not
        // run test methods that return a value.
        Unit
    }

    @Test
    fun `the main tool window lists the actions and a double click performs one`() = IdeFixture().use { ide ->
        val tree = IdeFixture.all(open(ide, "IComposer")).filterIsInstance<JTree>().single()
        IdeFixture.onEdt {
            // Maps each visible row's label to its row index. Only rows under expanded nodes are
            // counted, and if two rows share a label, the later row wins.
            val rows = (0 until tree.rowCount).associateBy { tree.getPathForRow(it).lastPathComponent.toString() }
            assertTrue(rows.keys.containsAll(listOf("Reload", "Push", "Reload All Code", "Update Tokens")), rows.keys.toString())
            tree.scrollRowToVisible(rows.getValue("Update Tokens"))
            val bounds = tree.getRowBounds(rows.getValue("Update Tokens"))
            // A synthetic MOUSE_CLICKED event with a click count of 2, placed 5 pixels inside the
            // row's bounds and dispatched straight to the tree, stands in for a user's double
            // click.
            tree.dispatchEvent(MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0, bounds.x + 5, bounds.y + 5, 2, false))
        }
        ide.notification("MC token updated successfully")
        Unit
    }

    @Test
    fun `lines logged by background tasks at once, while log windows open, are all kept whole`() = IdeFixture(configure = false).use { ide ->
        val service = ide.project.getService(IComposerProjectService::class.java)
        val pool = Executors.newFixedThreadPool(4)
        val tasks = (1..4).map { task ->
            pool.submit {
                // Four tasks of 250 steps each give the 1000 expected lines. Each step also adds a
                // new listener, so adding listeners races with logging.
                repeat(250) {
                    service.addLogListener(object : IComposerProjectService.LogListener { override fun onLogUpdated() {} })
                    service.log("task $task step $it")
                }
            }
        }
        // get() rethrows any failure from a task before the log is checked.
        tasks.forEach { it.get() }
        pool.shutdown()
        val lines = service.getLogContent().lines().filter { it.contains(" step ") }
        // A line counts only if it is a bracketed prefix followed by exactly "task N step M". On
        // failure, the message shows up to five step lines that do not start with [, which are the
        // torn pieces.
        assertEquals(1000, lines.count { Regex("\\[[^\\]]+] task \\d step \\d+").matches(it) }, lines.filterNot { it.startsWith("[") }.take(5).toString())
    }
}
