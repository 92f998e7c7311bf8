// Stand-in for the IntelliJ Platform's com.intellij.execution.filters.TextConsoleBuilderFactory (see README: stubs/intellij).
package com.intellij.execution.filters

import com.intellij.openapi.project.Project

class TextConsoleBuilderFactory {
    fun createBuilder(project: Project) = TextConsoleBuilder()

    companion object {
        private val instance = TextConsoleBuilderFactory()

        @JvmStatic
        fun getInstance() = instance
    }
}
