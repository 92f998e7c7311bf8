// Stand-in for the IntelliJ Platform's com.intellij.openapi.extensions.PluginId (see README: stubs/intellij).
package com.intellij.openapi.extensions

data class PluginId(val idString: String) {
    companion object {
        @JvmStatic
        fun getId(idString: String): PluginId = PluginId(idString)
    }
}
