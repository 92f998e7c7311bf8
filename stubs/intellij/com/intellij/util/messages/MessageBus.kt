// Stand-in for the IntelliJ Platform's com.intellij.util.messages MessageBus, MessageBusConnection and Topic (see README: stubs/intellij).
package com.intellij.util.messages

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/** A channel whose listeners implement [listenerClass]. */
class Topic<L : Any>(val listenerClass: Class<L>)

/**
 * Delivers each message, on the publishing thread, to the listeners connected to this bus and to its child buses
 * (a project's bus is a child of the application's).
 */
class MessageBus(private val parent: MessageBus?) {
    private val connections = CopyOnWriteArrayList<MessageBusConnection>()
    private val children = CopyOnWriteArrayList<MessageBus>()

    init {
        parent?.children?.add(this)
    }

    fun connect(): MessageBusConnection = MessageBusConnection().also { connections += it }

    /** A listener of [topic] that forwards each call to every subscriber. */
    fun <L : Any> syncPublisher(topic: Topic<L>): L {
        val proxy = Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
            subscribers(topic).forEach { listener ->
                try {
                    method.invoke(listener, *(args ?: emptyArray()))
                } catch (e: InvocationTargetException) {
                    throw e.cause ?: e
                }
            }
        }
        return topic.listenerClass.cast(proxy)
    }

    private fun <L : Any> subscribers(topic: Topic<L>): List<L> =
        connections.flatMap { it.handlers(topic) } + children.flatMap { it.subscribers(topic) }

    fun dispose() {
        parent?.children?.remove(this)
        connections.clear()
    }
}

class MessageBusConnection internal constructor() {
    private val subscriptions = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

    fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
        subscriptions += topic to handler
    }

    internal fun <L : Any> handlers(topic: Topic<L>): List<L> =
        subscriptions.filter { it.first === topic }.map { topic.listenerClass.cast(it.second) }
}
