// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.Messages (see README: stubs/intellij).
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.KeyboardFocusManager
import javax.swing.Icon
import javax.swing.JOptionPane
import javax.swing.UIManager

/** Message boxes as JOptionPane dialogs. */
object Messages {
    const val OK = 0
    const val CANCEL = 2

    @JvmStatic
    fun getQuestionIcon(): Icon = UIManager.getIcon("OptionPane.questionIcon")

    /** Returns [OK] or [CANCEL]. */
    @JvmStatic
    fun showOkCancelDialog(project: Project?, message: String, title: String, okText: String, cancelText: String, icon: Icon?): Int =
        if (showDialog(project, message, title, arrayOf(okText, cancelText), 0, icon) == 0) OK else CANCEL

    /** Returns the index of the chosen option, or -1 when the dialog is closed. */
    @JvmStatic
    fun showDialog(project: Project?, message: String, title: String, options: Array<String>, defaultOptionIndex: Int, icon: Icon?): Int =
        JOptionPane.showOptionDialog(
            KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow, message, title,
            JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, icon, options, options.getOrNull(defaultOptionIndex)
        )
}
