/*
 * Runs two module-removal performance tests on a Maven project through the
 * RemoveModulesTestTemplate base class. Each test passes the template a lambda that imports the
 * project first. The import blocks the thread until it finishes, so the template only works on a
 * fully imported project.
 */
package com.jetbrains.workspaceModel.performanceTesting.tests.maven

import com.intellij.openapi.ui.playback.PlaybackContext
import com.intellij.openapi.ui.playback.commands.AbstractCommand
import com.jetbrains.performancePlugin.maven.ImportMavenProjectCommand
import com.jetbrains.workspaceModel.performanceTesting.executor.EmptyCommandExecutor
import com.jetbrains.workspaceModel.performanceTesting.executor.TestExecutorParameters
import com.jetbrains.workspaceModel.performanceTesting.tests.template.RemoveModulesTestTemplate
import com.jetbrains.workspaceModel.performanceTesting.validator.ValidationExpectedInfo
import kotlinx.coroutines.runBlocking
import org.jetbrains.concurrency.await

class RemoveMavenModulesProxyTest(context: PlaybackContext) : RemoveModulesTestTemplate(context) {
  fun removeMavenModuleWithFacetTest(params: TestExecutorParameters) {
    // Targets the "aggregator-service" module, which is expected to have two facets.
    removeModuleWithFacetTestTemplate("aggregator-service", ValidationExpectedInfo(1, facetsCount = 2)) {
      EmptyCommandExecutor(context).apply {
        runBlocking {
          // The import command is created through its only two-argument constructor
          val constructor = ImportMavenProjectCommand::class.constructors.single { it.parameters.size == 2 }
          // Reflective call passes arguments by position, and a type mismatch throws at runtime.
          val instance: AbstractCommand = constructor.call("", 0)
          // runBlocking holds the thread until await resolves the command's promise.
          instance.execute(context).await()
        }
      }
    }
  }

  fun removeAllMavenModulesTest(params: TestExecutorParameters) {
    // One expectation, for any OS.
    removeAllModulesTestTemplate(arrayOf(ValidationExpectedInfo(1, 2, 0, 3, 3, 1, 0)),
                                 listOf("java-design-patterns")) {
      EmptyCommandExecutor(context).apply {
        runBlocking {
          // The import command is created through its only two-argument constructor
          val constructor = ImportMavenProjectCommand::class.constructors.single { it.parameters.size == 2 }
          val instance: AbstractCommand = constructor.call("", 0)
          instance.execute(context).await()
        }
      }
    }
  }
}
