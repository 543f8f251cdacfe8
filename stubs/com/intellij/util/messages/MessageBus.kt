// Stand-in for the host IDE: a small message bus; listeners are called on the publishing thread.
package com.intellij.util.messages

import java.util.concurrent.CopyOnWriteArrayList

class Topic<L>(val name: String)

class MessageBus {
  private val connections = CopyOnWriteArrayList<MessageBusConnection>()

  fun connect() = MessageBusConnection(this).also { connections += it }

  /**
   * The event is passed as a lambda here, whereas the IDE publishes through the listener proxy
   * that syncPublisher returns.
   */
  fun <L> publish(topic: Topic<L>, event: (L) -> Unit) = connections.forEach { it.listeners(topic).forEach(event) }

  internal fun remove(connection: MessageBusConnection) = connections.remove(connection)
}

class MessageBusConnection internal constructor(private val bus: MessageBus) {
  private val subscriptions = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

  fun <L : Any> subscribe(topic: Topic<L>, listener: L) {
    subscriptions += topic to listener
  }

  fun disconnect() {
    bus.remove(this)
  }

  @Suppress("UNCHECKED_CAST")
  internal fun <L> listeners(topic: Topic<L>) = subscriptions.filter { it.first == topic }.map { it.second as L }
}
