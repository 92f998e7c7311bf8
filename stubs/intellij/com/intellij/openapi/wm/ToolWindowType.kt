// Stand-in for the IntelliJ Platform's com.intellij.openapi.wm.ToolWindowType (see README: stubs/intellij).
package com.intellij.openapi.wm

enum class ToolWindowType { DOCKED, WINDOWED }
