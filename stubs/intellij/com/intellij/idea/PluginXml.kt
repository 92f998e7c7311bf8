// Part of the host of the IntelliJ Platform stand-in (see README: stubs/intellij): reads the plugin's plugin.xml.
package com.intellij.idea

import org.jdom2.Element
import org.jdom2.input.SAXBuilder

/**
 * What `META-INF/plugin.xml` on the class path declares, together with the optional config files of the
 * dependencies the host provides ([PROVIDED]).
 */
class PluginXml private constructor(private val roots: List<Element>) {
    val id: String = roots[0].getChildTextTrim("id") ?: ""
    val version: String? = roots[0].getChildTextTrim("version")

    /** The `<extensions>` entries named [tag], e.g. "projectService" or "toolWindow". */
    fun extensions(tag: String): List<Element> = roots.flatMap { root -> root.getChildren("extensions").flatMap { it.getChildren(tag) } }

    /** The children of every `<actions>` element. */
    val actions: List<Element> get() = roots.flatMap { root -> root.getChildren("actions").flatMap { it.children } }

    /** Requested class name to implementation class name, for the project services. */
    fun projectServices(): Map<String, String> =
        extensions("projectService").associate {
            val impl = it.getAttributeValue("serviceImplementation")
            (it.getAttributeValue("serviceInterface") ?: impl) to impl
        }

    companion object {
        /** Plugins the host provides: the platform and its Maven plugin stand-in. */
        val PROVIDED = listOf("com.intellij.modules.platform", "org.jetbrains.idea.maven")

        /** The plugin on the class path; null when there is no plugin.xml. */
        val plugin: PluginXml? by lazy { load() }

        private fun read(path: String): Element? =
            PluginXml::class.java.classLoader.getResource(path)?.let { SAXBuilder().build(it).rootElement }

        private fun load(): PluginXml? {
            val root = read("META-INF/plugin.xml") ?: return null
            val optional = root.getChildren("depends").filter { it.textTrim in PROVIDED && it.getAttributeValue("config-file") != null }
            return PluginXml(listOf(root) + optional.mapNotNull { read("META-INF/" + it.getAttributeValue("config-file")) })
        }
    }
}
