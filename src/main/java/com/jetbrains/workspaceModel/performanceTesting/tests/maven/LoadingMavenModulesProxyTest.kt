/*
 * Runs two playback scenarios on an imported Maven project: one unloads three named modules and
 * checks which modules are loaded, the other unloads the same modules and then reloads them,
 * checking that the module set matches the one from before. Both scenarios import the project,
 * wait for its modules, send SetUnloadedModulesCommand, poll the module manager until it shows the
 * change, assert softly and exit the app. Each command is awaited inside runBlocking, so a step
 * starts only after the previous command finishes.
 */
package com.jetbrains.workspaceModel.performanceTesting.tests.maven

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.impl.ModuleManagerEx
import com.intellij.openapi.ui.playback.PlaybackContext
import com.jetbrains.performancePlugin.commands.ExitAppCommand
import com.jetbrains.performancePlugin.maven.ImportMavenProjectCommand
import com.jetbrains.workspaceModel.performanceTesting.command.SetUnloadedModulesCommand
import com.jetbrains.workspaceModel.performanceTesting.executor.EmptyCommandExecutor
import com.jetbrains.workspaceModel.performanceTesting.executor.TestExecutorParameters
import com.jetbrains.workspaceModel.performanceTesting.extension.joinWithCommandArgumentSeparator
import com.jetbrains.workspaceModel.performanceTesting.extension.modules
import com.jetbrains.workspaceModel.performanceTesting.helpers.waitUntilModulesLoaded
import com.jetbrains.workspaceModel.performanceTesting.helpers.awaiters.Wait
import com.jetbrains.workspaceModel.performanceTesting.helpers.awaiters.waitUntilChangesFlushedToWorkspaceModel
import com.jetbrains.workspaceModel.performanceTesting.helpers.shortcuts.storage
import com.jetbrains.workspaceModel.performanceTesting.tests.PlaybackHolder
import com.jetbrains.workspaceModel.performanceTesting.validator.ValidationExpectedInfo
import io.kotest.assertions.assertSoftly
import io.kotest.assertions.withClue
import io.kotest.matchers.booleans.shouldBeFalse
import io.kotest.matchers.booleans.shouldBeTrue
import io.kotest.matchers.collections.shouldBeEmpty
import io.kotest.matchers.collections.shouldContainAll
import kotlinx.coroutines.runBlocking
import org.jetbrains.concurrency.await

class LoadingMavenModulesProxyTest(context: PlaybackContext) : PlaybackHolder(context) {

  fun unloadMavenModules(params: TestExecutorParameters) {
    // The list is sorted so that it lines up with the sorted unloaded names checked below; its
    // size of three is the count the wait expects.
    val moduleNamesToUnload = listOf("aggregator-microservices", "layers", "information-microservice").sorted()
    EmptyCommandExecutor(context).apply {
      runBlocking {
        ImportMavenProjectCommand("", 0).execute(context).await()
      }
      // The unload command is sent only after the imported project's modules have finished
      // loading.
      context.project.waitUntilModulesLoaded()

      runBlocking {
        SetUnloadedModulesCommand(moduleNamesToUnload.joinWithCommandArgumentSeparator(), 0).execute(context).await()
      }

      val mgr = ModuleManagerEx.getInstance(context.project)
      // Only the count is polled here, for example until three unloaded descriptions exist; the
      // names are checked by the assertions that follow.
      Wait.silently {
        mgr.unloadedModuleDescriptions.size == moduleNamesToUnload.size
      }

      withClue("Validate modules") {
        assertSoftly {
          mgr.unloadedModuleDescriptions.map { it.name }.sorted().shouldContainAll(moduleNamesToUnload)
          // Each module in the manager must be unloaded if it is one of the three names and loaded
          // otherwise; assertSoftly reports every mismatch together.
          mgr.modules.forEach {
            if (moduleNamesToUnload.contains(it.name)) {
              it.isLoaded.shouldBeFalse()
            }
            else {
              it.isLoaded.shouldBeTrue()
            }
          }
        }
      }
      runBlocking {
        ExitAppCommand("", 0).execute(context).await()
      }
    }
  }

  fun reloadMavenModules(params: TestExecutorParameters) {
    val moduleNamesToUnload = listOf("aggregator-microservices", "layers", "information-microservice").sorted()
    EmptyCommandExecutor(context).apply {
      runBlocking {
        ImportMavenProjectCommand("", 0).execute(context).await()
      }
      context.project.waitUntilModulesLoaded()
      // The storage taken before the unload is the baseline, and its module count is the expected
      // count after the reload.
      val initialStorage = context.project.storage
      runBlocking {
        SetUnloadedModulesCommand(moduleNamesToUnload.joinWithCommandArgumentSeparator(), 0).execute(context).await()
      }

      val mgr = ModuleManagerEx.getInstance(context.project)
      // The expected count is the baseline minus the unloaded names, so a project with 20 modules
      // should show 17.
      waitUntilChangesFlushedToWorkspaceModel(context.project,
                                              ValidationExpectedInfo(initialStorage.modules.count() - moduleNamesToUnload.size))
      Wait.silently {
        mgr.unloadedModuleDescriptions.size == moduleNamesToUnload.size
      }
      runBlocking {
        // An empty argument leaves no modules in the unloaded set, so all of them are reloaded.
        SetUnloadedModulesCommand("", 0).execute(context).await()
      }
      waitUntilChangesFlushedToWorkspaceModel(context.project, ValidationExpectedInfo(initialStorage.modules.count()))
      Wait.silently {
        mgr.unloadedModuleDescriptions.isEmpty()
      }
      waitUntilChangesFlushedToWorkspaceModel(context.project, ValidationExpectedInfo(initialStorage.modules.count()))
      Wait.silently {
        // Both name lists are sorted before the equality check, so order does not matter, but an
        // extra or missing name keeps the wait polling.
        mgr.modules.map { it.name }.sorted() == initialStorage.modules.map { it.name }.sorted().toList()
      }

      withClue("Validate modules") {
        assertSoftly {
          mgr.unloadedModuleDescriptions.shouldBeEmpty()
          mgr.modules.map { it.name } shouldContainAll initialStorage.modules.map { it.name }.toList()
        }
      }
      runBlocking {
        ExitAppCommand("", 0).execute(context).await()
      }
    }
  }

  companion object {
    private val LOG = Logger.getInstance(
      LoadingMavenModulesProxyTest::class.java)
  }
}
