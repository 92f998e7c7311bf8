// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.impl.SimpleDataContext (see README: stubs/intellij).
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project

object SimpleDataContext {
    /** A context whose only data is [project] ("project"). */
    @JvmStatic
    fun getProjectContext(project: Project?): DataContext = DataContext { if (it == "project") project else null }
}
