// Stand-in for the host IDE: its start-up, as playback runs it. Opens the project in the folder given as the first
// argument, runs TestExecutorCommand with the other arguments, prints the result and exits with 0 or 1.
package com.intellij.idea

import com.intellij.openapi.ui.playback.PlaybackContext
import com.jetbrains.performancePlugin.commands.OpenProjectCommand
import com.jetbrains.workspaceModel.performanceTesting.executor.TestExecutorCommand
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import org.jetbrains.concurrency.await

fun main(args: Array<String>) {
  val context = PlaybackContext()
  val result = runCatching {
    runBlocking {
      OpenProjectCommand("%openProject ${args[0]}", 0).execute(context).await()
      TestExecutorCommand(args.drop(1).joinToString(" "), 0).execute(context).await()
    }
  }
  println(result.exceptionOrNull()?.let { "failed: $it" } ?: "passed")
  exitProcess(if (result.isSuccess) 0 else 1)
}
