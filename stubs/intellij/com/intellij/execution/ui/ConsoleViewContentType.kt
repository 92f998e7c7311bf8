// Stand-in for the IntelliJ Platform's com.intellij.execution.ui.ConsoleViewContentType (see README: stubs/intellij).
package com.intellij.execution.ui

/** The kind of console text; the stand-in prints every kind alike. */
enum class ConsoleViewContentType { NORMAL_OUTPUT }
