// Stand-in for the IntelliJ Platform's com.intellij.diff.DiffDialogHints (see README: stubs/intellij).
package com.intellij.diff

/** How a diff is shown; the stand-in always shows a modal dialog. */
enum class DiffDialogHints { MODAL }
