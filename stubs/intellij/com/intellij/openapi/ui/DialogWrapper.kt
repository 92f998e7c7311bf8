// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.DialogWrapper (see README: stubs/intellij).
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dialog
import java.awt.FlowLayout
import java.awt.KeyboardFocusManager
import java.awt.Window
import java.awt.event.ActionEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JRootPane
import javax.swing.SwingUtilities
import javax.swing.WindowConstants

/**
 * A modal JDialog: the panel from [createCenterPanel], an error line and one button per action of [createActions].
 * Closing the window counts as Cancel.
 */
abstract class DialogWrapper(project: Project?, canBeParent: Boolean = true) {
    /**
     * The owner is whichever window has focus, and the project and canBeParent arguments are
     * ignored, unlike the platform, which picks the parent window from the project.
     */
    private val dialog = JDialog(
        KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow, Dialog.ModalityType.APPLICATION_MODAL
    )
    private val errorLabel = JLabel().apply { foreground = Color.RED; isVisible = false }
    private val buttons = mutableMapOf<Action, JButton>()

    private var exitCode = CANCEL_EXIT_CODE
    var title: String
        get() = dialog.title
        set(value) { dialog.title = value }
    var isResizable: Boolean
        get() = dialog.isResizable
        set(value) { dialog.isResizable = value }
    val window: Window get() = dialog
    val rootPane: JRootPane get() = dialog.rootPane

    val okAction: Action = object : AbstractAction("OK") {
        override fun actionPerformed(e: ActionEvent) = doOKAction()
    }
    val cancelAction: Action = object : AbstractAction("Cancel") {
        override fun actionPerformed(e: ActionEvent) = doCancelAction()
    }

    /** An action whose button runs [doAction]. */
    protected abstract inner class DialogWrapperAction(name: String) : AbstractAction(name) {
        override fun actionPerformed(e: ActionEvent) = doAction(e)
        protected abstract fun doAction(e: ActionEvent)
    }

    protected abstract fun createCenterPanel(): JComponent?
    protected open fun createActions(): Array<Action> = arrayOf(okAction, cancelAction)
    /**
     * This stub never reads the key, so the dialog does not remember its size or position, unlike
     * the platform.
     */
    protected open fun getDimensionServiceKey(): String? = null

    /** Builds the dialog's content; subclasses call it once their fields are set. */
    protected fun init() {
        dialog.contentPane.add(createCenterPanel() ?: JPanel(), BorderLayout.CENTER)
        val row = JPanel(FlowLayout(FlowLayout.RIGHT))
        for (action in createActions()) row.add(JButton(action).also { buttons[action] = it })
        val south = JPanel(BorderLayout())
        south.add(errorLabel, BorderLayout.NORTH)
        south.add(row, BorderLayout.EAST)
        dialog.contentPane.add(south, BorderLayout.SOUTH)
        dialog.rootPane.defaultButton = buttons[okAction]
        dialog.defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
        dialog.addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent) = doCancelAction()
        })
        dialog.pack()
    }

    fun getButton(action: Action): JButton? = buttons[action]
    fun setSize(width: Int, height: Int) = dialog.setSize(width, height)

    /** Shows [text] in red above the buttons, growing the dialog to fit; null hides it. */
    fun setErrorText(text: String?) {
        errorLabel.text = text
        errorLabel.isVisible = text != null
        if (dialog.isShowing) dialog.pack()
    }

    /**
     * This closes the dialog without checking whether okAction is enabled, unlike the platform's
     * doOKAction.
     */
    protected open fun doOKAction() = close(OK_EXIT_CODE)
    open fun doCancelAction() = close(CANCEL_EXIT_CODE)

    fun close(exitCode: Int) {
        this.exitCode = exitCode
        dispose()
    }

    var isDisposed = false
        private set

    open fun dispose() {
        isDisposed = true
        dialog.dispose()
    }

    /** Shows the dialog on the Swing event thread and returns once it is closed. */
    fun show() {
        if (!SwingUtilities.isEventDispatchThread()) return SwingUtilities.invokeAndWait { show() }
        dialog.setLocationRelativeTo(dialog.owner)
        dialog.isVisible = true
    }

    fun showAndGet(): Boolean {
        show()
        return exitCode == OK_EXIT_CODE
    }

    companion object {
        const val OK_EXIT_CODE = 0
        const val CANCEL_EXIT_CODE = 1
    }
}
