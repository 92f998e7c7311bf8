// Stand-in for the IntelliJ Platform's com.intellij.ide.plugins PluginManagerCore and IdeaPluginDescriptor (see README: stubs/intellij).
package com.intellij.ide.plugins

import com.intellij.idea.PluginXml
import com.intellij.openapi.extensions.PluginId

interface IdeaPluginDescriptor {
    val version: String?
    val isEnabled: Boolean
}

/** The installed plugins: the one whose plugin.xml is on the class path, and those the host provides. */
object PluginManagerCore {
    private class Descriptor(override val version: String?) : IdeaPluginDescriptor {
        override val isEnabled: Boolean get() = true
    }

    @JvmStatic
    fun getPlugin(id: PluginId): IdeaPluginDescriptor? {
        val plugin = PluginXml.plugin
        return when (id.idString) {
            plugin?.id -> Descriptor(plugin!!.version)
            in PluginXml.PROVIDED -> Descriptor("1.0")
            else -> null
        }
    }
}
