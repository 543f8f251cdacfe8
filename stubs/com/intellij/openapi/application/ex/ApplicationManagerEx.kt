// Stand-in for the host IDE: the application, with its message bus and its one write thread.
package com.intellij.openapi.application.ex

import com.intellij.util.messages.MessageBus
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ApplicationEx internal constructor() {
  val messageBus = MessageBus()
  private var writeThread: ExecutorService? = null

  @Synchronized
  fun invokeLaterOnWriteThread(action: Runnable) {
    val thread = writeThread ?: Executors.newSingleThreadExecutor { Thread(it, "write thread") }
    writeThread = thread
    thread.execute(action)
  }

  /** Stops the write thread after the actions already queued; the next action starts a new one. */
  @Synchronized
  internal fun exit() {
    writeThread?.shutdown()
    writeThread = null
  }
}

object ApplicationManagerEx {
  private val application = ApplicationEx()

  fun getApplicationEx() = application
}
