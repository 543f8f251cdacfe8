/*
 * Runs a playback scenario in a fixed order: the module removal runs inside the executor's setup
 * block, the workspace model is then compared with the JPS project, and only then does the
 * executor send the exit command.
 */
package com.jetbrains.workspaceModel.performanceTesting.tests.jps

import com.intellij.openapi.ui.playback.PlaybackContext
import com.jetbrains.performancePlugin.commands.ExitAppCommand
import com.jetbrains.workspaceModel.performanceTesting.command.RemoveModuleCommand
import com.jetbrains.workspaceModel.performanceTesting.executor.EmptyCommandExecutor
import com.jetbrains.workspaceModel.performanceTesting.executor.TestExecutorParameters
import com.jetbrains.workspaceModel.performanceTesting.tests.PlaybackHolder
import com.jetbrains.workspaceModel.performanceTesting.validator.ValidationExpectedInfo
import com.jetbrains.workspaceModel.performanceTesting.validator.validateWorkspaceModelToJpsProject
import kotlinx.coroutines.runBlocking
import org.jetbrains.concurrency.await

/**
 * Removes the "hello-world" module, checks that the workspace model matches the JPS project and exits the application.
 */
class RemoveJpsModulesProxyTest(context: PlaybackContext) : PlaybackHolder(context) {
  fun removeOneJpsModuleTest(params: TestExecutorParameters) {
    val executor = EmptyCommandExecutor(context).apply {
      runBlocking {
        // The await inside runBlocking blocks until the removal's promise completes, so validation
        // never runs while the module may still be present.
        RemoveModuleCommand("hello-world", 0).execute(context).await()
      }
    }
    validateWorkspaceModelToJpsProject(context,
                                       ValidationExpectedInfo(0, 0, 0, 0, null, 0, 0))
    // Exit is sent last so the application stays open through removal and validation.
    executor.execute<ExitAppCommand>()
  }

}
