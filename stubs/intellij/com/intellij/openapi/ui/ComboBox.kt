// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.ComboBox (see README: stubs/intellij).
package com.intellij.openapi.ui

import javax.swing.JComboBox

/** A plain JComboBox; its editor component is Swing's JTextField. */
open class ComboBox<E> : JComboBox<E>()
