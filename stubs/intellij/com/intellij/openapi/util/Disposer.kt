// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.Disposer (see README: stubs/intellij).
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.IdentityHashMap

/** Keeps the parent-child tree of disposables: disposing a parent disposes its children first (last registered first). */
object Disposer {
    private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()

    @JvmStatic
    fun register(parent: Disposable, child: Disposable) {
        synchronized(children) { children.getOrPut(parent) { mutableListOf() }.add(child) }
    }

    @JvmStatic
    fun dispose(disposable: Disposable) {
        val own = synchronized(children) { children.remove(disposable) }
        own?.asReversed()?.forEach { dispose(it) }
        disposable.dispose()
    }
}
