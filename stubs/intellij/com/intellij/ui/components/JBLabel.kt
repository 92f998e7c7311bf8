// Stand-in for the IntelliJ Platform's com.intellij.ui.components.JBLabel (see README: stubs/intellij).
package com.intellij.ui.components

import javax.swing.JLabel

open class JBLabel(text: String = "") : JLabel(text)
