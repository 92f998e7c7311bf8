// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.Messages (see README: stubs/intellij).
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.KeyboardFocusManager
import javax.swing.Icon
import javax.swing.JOptionPane
import javax.swing.UIManager

/** Message boxes as JOptionPane dialogs. */
object Messages {
    @JvmStatic
    fun getQuestionIcon(): Icon = UIManager.getIcon("OptionPane.questionIcon")

    /** Returns 0 (OK) or 2 (Cancel). */
    @JvmStatic
    fun showOkCancelDialog(project: Project?, message: String, title: String, okText: String, cancelText: String, icon: Icon?): Int =
        if (showDialog(project, message, title, arrayOf(okText, cancelText), 0, icon) == 0) 0 else 2

    /** Returns the index of the chosen option, or -1 when the dialog is closed. */
    @JvmStatic
    fun showDialog(project: Project?, message: String, title: String, options: Array<String>, defaultOptionIndex: Int, icon: Icon?): Int =
        JOptionPane.showOptionDialog(
            KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow, message, title,
            JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, icon, options, options.getOrNull(defaultOptionIndex)
        )
}
