// Stand-in for the IntelliJ Platform's com.intellij.util.xmlb.XmlSerializerUtil (see README: stubs/intellij).
package com.intellij.util.xmlb

import java.lang.reflect.Modifier

object XmlSerializerUtil {
    /** Copies the instance fields of [from] (its class and superclasses) into [to]. */
    @JvmStatic
    fun <T : Any> copyBean(from: T, to: T) {
        var cls: Class<*>? = from.javaClass
        while (cls != null && cls != Any::class.java) {
            for (field in cls.declaredFields) {
                if (Modifier.isStatic(field.modifiers) || field.isSynthetic) continue
                field.isAccessible = true
                field.set(to, field.get(from))
            }
            cls = cls.superclass
        }
    }
}
