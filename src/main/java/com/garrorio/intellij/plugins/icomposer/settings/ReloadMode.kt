/*
 * Defines the two reload choices: LOAD_ALL or SELECT_MODULES.
 */
package com.garrorio.intellij.plugins.icomposer.settings

enum class ReloadMode { LOAD_ALL, SELECT_MODULES }
