// Stand-in for the IntelliJ Platform's com.intellij.openapi.options Configurable, SearchableConfigurable, ConfigurableProvider and ConfigurationException (see README: stubs/intellij).
package com.intellij.openapi.options

import javax.swing.JComponent

/** A settings page: its panel, whether the panel differs from the settings, and how to apply or reset it. */
interface Configurable {
    fun getDisplayName(): String

    fun createComponent(): JComponent?

    fun isModified(): Boolean

    @Throws(ConfigurationException::class)
    fun apply()

    fun reset() {}

    fun disposeUIResources() {}
}

interface SearchableConfigurable : Configurable {
    fun getId(): String
}

/** Makes the [Configurable] of a plugin.xml `<projectConfigurable provider=...>` entry. */
abstract class ConfigurableProvider {
    abstract fun createConfigurable(): Configurable?

    open fun canCreateConfigurable(): Boolean = true
}

/** Thrown by [Configurable.apply] when the entered settings cannot be applied; [message] is shown to the user. */
class ConfigurationException(message: String?) : Exception(message)
