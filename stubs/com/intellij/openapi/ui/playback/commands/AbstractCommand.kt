// Stand-in for the host IDE: a playback command; the base command does nothing and resolves at once.
package com.intellij.openapi.ui.playback.commands

import com.intellij.openapi.ui.playback.PlaybackContext
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises

open class AbstractCommand(protected val text: String, line: Int) {
  fun execute(context: PlaybackContext): Promise<Any?> = _execute(context)

  protected open fun _execute(context: PlaybackContext): Promise<Any?> = Promises.resolvedPromise(null)
}
