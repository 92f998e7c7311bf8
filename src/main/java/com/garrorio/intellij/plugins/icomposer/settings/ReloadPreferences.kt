/*
 * Holds a mutable reload choice; mode defaults to LOAD_ALL and the module id list starts empty.
 */
package com.garrorio.intellij.plugins.icomposer.settings

data class ReloadPreferences(
    var mode: ReloadMode = ReloadMode.LOAD_ALL,
    var selectedModuleIds: MutableList<Long> = mutableListOf()
)
