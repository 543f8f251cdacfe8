/*
 * Runs Maven import scenarios in a playback context: each test imports a project, validates it
 * with validateWorkspaceModelToJpsProject against expected counts, then exits the application.
 * Each command is built by reflection and awaited before the next step, so validation sees the
 * finished import.
 */
package com.jetbrains.workspaceModel.performanceTesting.tests.maven

import com.intellij.openapi.ui.playback.PlaybackContext
import com.intellij.openapi.ui.playback.commands.AbstractCommand
import com.jetbrains.performancePlugin.commands.ExitAppCommand
import com.jetbrains.performancePlugin.maven.ImportMavenProjectCommand
import com.jetbrains.workspaceModel.performanceTesting.executor.EmptyCommandExecutor
import com.jetbrains.workspaceModel.performanceTesting.executor.TestExecutorParameters
import com.jetbrains.workspaceModel.performanceTesting.tests.PlaybackHolder
import com.jetbrains.workspaceModel.performanceTesting.validator.ValidationExpectedInfo
import com.jetbrains.workspaceModel.performanceTesting.validator.validateWorkspaceModelToJpsProject
import kotlinx.coroutines.runBlocking
import org.jetbrains.concurrency.await

class ImportMavenProjectProxyTest(context: PlaybackContext) : PlaybackHolder(context) {

  fun importSimpleMavenProjectTest(params: TestExecutorParameters) {
    val executor = EmptyCommandExecutor(context)

    executor.runCommand<ImportMavenProjectCommand>()

    // Only the module count is given for this project.
    validateWorkspaceModelToJpsProject(context,
      ValidationExpectedInfo(
        modulesCount = 1
      )
    )

    executor.runCommand<ExitAppCommand>()
  }


  fun importMavenProjectWithFacetsAndArtifacts(params: TestExecutorParameters) {
    val executor = EmptyCommandExecutor(context)

    executor.runCommand<ImportMavenProjectCommand>()

    // Expected counts for the project with facets and artifacts; validation compares them after
    // import has completed.
    validateWorkspaceModelToJpsProject(context,
      ValidationExpectedInfo(
        modulesCount = 12,
        artifactsCount = 2,
        facetsCount = 11,
        projectLibrariesCount = 185,
        allLibrariesCount = 185,
        contentRootsCount = 12,
        sourceRootsCount = 21
      )
    )

    executor.runCommand<ExitAppCommand>()
  }

  // Builds the command through its two-argument constructor and blocks until it has finished.
  private inline fun <reified T : AbstractCommand> EmptyCommandExecutor.runCommand() {
    runBlocking {
      // single throws unless exactly one constructor takes two parameters.
      val constructor = T::class.constructors.single { it.parameters.size == 2 }
      // Passes an empty string and 0 as the two constructor arguments.
      val instance = constructor.call("", 0)
      // runBlocking holds the calling thread until the returned promise completes.
      instance.execute(context).await()
    }
  }
}
