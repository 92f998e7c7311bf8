// Stand-in for the IntelliJ Platform's com.intellij.ide.plugins PluginManagerCore and IdeaPluginDescriptor (see README: stubs/intellij).
package com.intellij.ide.plugins

import com.intellij.idea.PluginXml
import com.intellij.openapi.extensions.PluginId

interface IdeaPluginDescriptor {
    val pluginId: PluginId
    val name: String
    val version: String?
    val isEnabled: Boolean
}

/** The installed plugins: the one whose plugin.xml is on the class path, and those the host provides. */
object PluginManagerCore {
    private data class Descriptor(override val pluginId: PluginId, override val name: String, override val version: String?) :
        IdeaPluginDescriptor {
        override val isEnabled: Boolean get() = true
    }

    @JvmStatic
    fun getPlugin(id: PluginId?): IdeaPluginDescriptor? {
        val plugin = PluginXml.plugin
        return when (id?.idString) {
            null -> null
            plugin?.id -> Descriptor(id, plugin!!.name, plugin.version)
            in PluginXml.PROVIDED -> Descriptor(id, id.idString, "1.0")
            else -> null
        }
    }
}
