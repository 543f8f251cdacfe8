/*
 * Checks that the opened project's workspace model matches its JPS project, expecting exactly two
 * modules, and then exits the application. Validation finishes before the exit command is built.
 * Awaiting the exit promise inside runBlocking keeps the method from returning until that command
 * settles.
 */
package com.jetbrains.workspaceModel.performanceTesting.tests.jps

import com.intellij.openapi.ui.playback.PlaybackContext
import com.jetbrains.performancePlugin.commands.ExitAppCommand
import com.jetbrains.workspaceModel.performanceTesting.executor.EmptyCommandExecutor
import com.jetbrains.workspaceModel.performanceTesting.executor.TestExecutorParameters
import com.jetbrains.workspaceModel.performanceTesting.tests.PlaybackHolder
import com.jetbrains.workspaceModel.performanceTesting.validator.ValidationExpectedInfo
import com.jetbrains.workspaceModel.performanceTesting.validator.validateWorkspaceModelToJpsProject
import kotlinx.coroutines.runBlocking
import org.jetbrains.concurrency.Promises

class JpsOpenProjectProxyTest(context: PlaybackContext) : PlaybackHolder(context) {
  fun jpsProjectWithoutArtifactsAndFacets(params: TestExecutorParameters) {
    validateWorkspaceModelToJpsProject(context, ValidationExpectedInfo(modulesCount = 2))
    val executor = EmptyCommandExecutor(context)
    runBlocking {
      // The exit command is found the same way as in the add-modules test: the one constructor
      // with two parameters, called with an empty string and 0.
      Promises.await(ExitAppCommand::class.constructors.single { it.parameters.size == 2 }.call("", 0).execute(executor.context))
    }
  }
}
