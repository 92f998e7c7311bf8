// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.Computable (see README: stubs/intellij).
package com.intellij.openapi.util

fun interface Computable<T> {
    fun compute(): T
}
