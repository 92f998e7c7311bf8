// Stand-in for the IntelliJ Platform's com.intellij.execution.filters.TextConsoleBuilder (see README: stubs/intellij).
package com.intellij.execution.filters

import com.intellij.execution.ui.ConsoleView

class TextConsoleBuilder {
    val console = ConsoleView()
}
