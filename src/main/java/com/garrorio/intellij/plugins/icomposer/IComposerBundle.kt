/*
 * Looks up the plugin's localized message strings by key in one resource bundle and fills in any
 * parameters.
 */
package com.garrorio.intellij.plugins.icomposer

import com.intellij.DynamicBundle
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.IComposerBundle"

/**
 * The plugin's messages, read from [BUNDLE].
 */
object IComposerBundle : DynamicBundle(BUNDLE) {
    /**
     * Static, so Java code can call it.
     */
    @JvmStatic
    fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String =
        getMessage(key, *params)
}
