package com.jetbrains.workspaceModel.performanceTesting.helpers.shortcuts

import com.intellij.openapi.ui.playback.commands.AbstractCommand
import com.jetbrains.workspaceModel.performanceTesting.executor.EmptyCommandExecutor
import org.jetbrains.concurrency.await

/**
 * Suspends until the command's promise settles; fails unless AbstractCommand has exactly one
 * constructor taking two parameters.
 */
suspend fun EmptyCommandExecutor.runCommand17() {
  // Build the command through its two-parameter constructor, then wait for it to finish
  AbstractCommand::class
    .constructors
    .single { it.parameters.size == 2 }
    .call("", 0)
    .execute(context).await()

}
