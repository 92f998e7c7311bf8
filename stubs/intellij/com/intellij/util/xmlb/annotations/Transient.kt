// Stand-in for the IntelliJ Platform's com.intellij.util.xmlb.annotations.Transient (see README: stubs/intellij).
package com.intellij.util.xmlb.annotations

/** Marks a property that the state serializer leaves out. */
@Target(AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Transient
