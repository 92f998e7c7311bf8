// Stand-in for the IntelliJ Platform's com.intellij.diff.DiffManager (see README: stubs/intellij).
package com.intellij.diff

import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import java.awt.BorderLayout
import java.awt.Dimension
import javax.swing.Action
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSplitPane
import javax.swing.JTextArea
import javax.swing.JScrollPane

class DiffManager {
    /** A modal dialog with the two texts side by side; returns once it is closed. */
    fun showDiff(project: Project?, request: SimpleDiffRequest, hints: DiffDialogHints) {
        // The hints argument is ignored. This stub always opens a modal dialog showing the two
        // texts as plain, unhighlighted text, while the platform's DiffManager uses
        // DiffDialogHints to choose how the diff window opens and marks the differences.
        fun side(i: Int) = JPanel(BorderLayout()).apply {
            add(JLabel(request.contentTitles[i] ?: ""), BorderLayout.NORTH)
            add(JScrollPane(JTextArea(request.contents[i].text).apply { isEditable = false }), BorderLayout.CENTER)
        }
        object : DialogWrapper(project) {
            init {
                title = request.title ?: ""
                init()
            }

            override fun createCenterPanel() = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, side(0), side(1)).apply {
                resizeWeight = 0.5
                preferredSize = Dimension(1000, 600)
            }

            override fun createActions() = arrayOf<Action>(cancelAction.apply { putValue(Action.NAME, "Close") })
        }.show()
    }

    companion object {
        private val instance = DiffManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
