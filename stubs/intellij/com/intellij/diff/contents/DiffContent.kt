// Stand-in for the IntelliJ Platform's com.intellij.diff.contents.DiffContent (see README: stubs/intellij).
package com.intellij.diff.contents

/** One side of a diff: its text. */
class DiffContent(val text: String)
