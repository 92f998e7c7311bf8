// Stand-in for the IntelliJ Platform's com.intellij.ui.components.JBTextField (see README: stubs/intellij).
package com.intellij.ui.components

import javax.swing.JTextField

open class JBTextField : JTextField()
