package com.jetbrains.workspaceModel.performanceTesting.executor

import com.intellij.openapi.ui.playback.PlaybackContext
import com.intellij.openapi.ui.playback.commands.AbstractCommand
import kotlinx.coroutines.runBlocking
import org.jetbrains.concurrency.await

/**
 * Runs commands that need no text: each is created through its two-parameter constructor with empty text.
 */
class EmptyCommandExecutor(val context: PlaybackContext) {
  /**
   * Runs the command and blocks until it has finished.
   */
  inline fun <reified T : AbstractCommand> execute() = runBlocking { executeAsync<T>() }

  /**
   * Runs the command and suspends until it has finished.
   */
  suspend inline fun <reified T : AbstractCommand> executeAsync() {
    // The command class must have exactly one two-parameter constructor, taking text and line;
    // with none or several, single throws. The line is 0.
    T::class.constructors.single { it.parameters.size == 2 }.call("", 0).execute(context).await()
  }
}
