// Stand-in for the IntelliJ Platform's com.intellij.ide.DataManager (see README: stubs/intellij).
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import java.awt.Component
import javax.swing.SwingUtilities

class DataManager {
    /** The data of [component]: "project" is the project of the host window holding it. */
    fun getDataContext(component: Component?): DataContext {
        val project = component?.let { SwingUtilities.getRootPane(it)?.getClientProperty(Project::class.java) }
        return DataContext { if (it == "project") project else null }
    }

    companion object {
        @JvmStatic
        fun getInstance(): DataManager = ApplicationManager.getApplication().getService(DataManager::class.java)
    }
}
