/*
 * Checks a Maven project's workspace model against fixed expected counts in two scenarios: cache
 * deserialization and loading from cache. Both methods give their template the same import step,
 * which builds a Maven import command by reflection, runs it through an empty command executor and
 * blocks until it finishes.
 */
package com.jetbrains.workspaceModel.performanceTesting.tests.maven

import com.intellij.openapi.ui.playback.PlaybackContext
import com.jetbrains.performancePlugin.maven.ImportMavenProjectCommand
import com.jetbrains.workspaceModel.performanceTesting.executor.EmptyCommandExecutor
import com.jetbrains.workspaceModel.performanceTesting.executor.TestExecutorParameters
import com.jetbrains.workspaceModel.performanceTesting.tests.template.WorkspaceModelCacheDeserializationTestTemplate
import com.jetbrains.workspaceModel.performanceTesting.validator.ValidationExpectedInfo
import kotlinx.coroutines.runBlocking
import org.jetbrains.concurrency.await

/**
 * Runs the cache deserialization and cache loading tests for a Maven project, importing the project
 * with [ImportMavenProjectCommand] before the checks.
 */
class WorkspaceModelCacheMavenProxyTest(context: PlaybackContext) : WorkspaceModelCacheDeserializationTestTemplate(context) {
  /**
   * Both scenarios share these counts, so any change to the test project's modules, libraries or
   * roots must be made here too, or both checks fail.
   */
  private val validationExpectedInfo =
    ValidationExpectedInfo(
      modulesCount = 12,
      artifactsCount = 2,
      facetsCount = 11,
      projectLibrariesCount = 185,
      allLibrariesCount = 185,
      contentRootsCount = 12,
      sourceRootsCount = 21,
    )

  fun cacheDeserializationMaven(params: TestExecutorParameters) {
    cacheDeserializationTestTemplate(validationExpectedInfo) {
      val executor = EmptyCommandExecutor(context)

      runBlocking {
        // the command is created through its two-argument constructor
        val importCommand = ImportMavenProjectCommand::class.constructors.single {
          // single throws unless exactly one constructor has two parameters.
          it.parameters.size == 2
        }.call("", 0)

        // await inside runBlocking holds the calling thread until the import promise settles, so
        // the template's checks see the imported model.
        importCommand.execute(executor.context).await()
      }
    }
  }

  fun loadingFromCacheMaven(params: TestExecutorParameters) {
    loadingFromCacheTestTemplate(validationExpectedInfo) {
      val executor = EmptyCommandExecutor(context)

      runBlocking {
        // the command is created through its two-argument constructor
        val importCommand = ImportMavenProjectCommand::class.constructors.single {
          it.parameters.size == 2
        }.call("", 0)

        importCommand.execute(executor.context).await()
      }
    }
  }
}
