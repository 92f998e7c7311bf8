// Stand-in for the IntelliJ Platform's com.intellij.openapi.wm.ToolWindowAnchor (see README: stubs/intellij).
package com.intellij.openapi.wm

enum class ToolWindowAnchor { BOTTOM }
