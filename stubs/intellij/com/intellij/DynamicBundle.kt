// Stand-in for the IntelliJ Platform's com.intellij.DynamicBundle (see README: stubs/intellij).
package com.intellij

import java.text.MessageFormat
import java.util.Locale
import java.util.ResourceBundle

/** Messages read from the resource bundle [pathToBundle], found through the subclass's class loader. */
open class DynamicBundle(private val pathToBundle: String) {
    private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle(pathToBundle, Locale.getDefault(), javaClass.classLoader) }

    /** The text of [key]; MessageFormat fills it only when [params] are given. A missing key reads "!key!". */
    fun getMessage(key: String, vararg params: Any?): String {
        if (!bundle.containsKey(key)) return "!$key!"
        val value = bundle.getString(key)
        return if (params.isEmpty()) value else MessageFormat.format(value, *params)
    }
}
