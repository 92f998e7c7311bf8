// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.text.StringUtil (see README: stubs/intellij).
package com.intellij.openapi.util.text

object StringUtil {
    /** [text] with &, <, >, " and ' written as XML entities. */
    @JvmStatic
    fun escapeXmlEntities(text: String): String = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;")
}
