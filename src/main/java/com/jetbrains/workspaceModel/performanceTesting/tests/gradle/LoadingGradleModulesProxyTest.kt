/*
 * Two playback performance tests on an imported Gradle project: one unloads a fixed set of modules
 * and checks that the module manager reports them unloaded, and the other unloads and then reloads
 * them and checks that the workspace model returns to its starting module set. Both import through
 * an EmptyCommandExecutor, wait until modules load and the storage holds exactly
 * initialModulesCount modules, then run SetUnloadedModulesCommand with the joined names and block
 * until it completes. Checks run inside softAssert, and each test ends by running ExitAppCommand
 * on the same executor.
 */
package com.jetbrains.workspaceModel.performanceTesting.tests.gradle

import com.intellij.openapi.module.impl.ModuleManagerEx
import com.intellij.openapi.ui.playback.PlaybackContext
import com.intellij.workspaceModel.storage.WorkspaceEntityStorage
import com.jetbrains.performancePlugin.commands.ExitAppCommand
import com.jetbrains.performancePlugin.gradle.ImportGradleProjectCommand
import com.jetbrains.workspaceModel.performanceTesting.command.SetUnloadedModulesCommand
import com.jetbrains.workspaceModel.performanceTesting.executor.EmptyCommandExecutor
import com.jetbrains.workspaceModel.performanceTesting.executor.TestExecutorParameters
import com.jetbrains.workspaceModel.performanceTesting.extension.getModules
import com.jetbrains.workspaceModel.performanceTesting.extension.joinWithCommandArgumentSeparator
import com.jetbrains.workspaceModel.performanceTesting.helpers.waitUntilModulesLoaded
import com.jetbrains.workspaceModel.performanceTesting.helpers.awaiters.Wait
import com.jetbrains.workspaceModel.performanceTesting.helpers.awaiters.waitUntilChangesFlushedToWorkspaceModel
import com.jetbrains.workspaceModel.performanceTesting.helpers.awaiters.waitUntilStorageSatisfiesCondition
import com.jetbrains.workspaceModel.performanceTesting.helpers.shortcuts.getStorage
import com.jetbrains.workspaceModel.performanceTesting.tests.PlaybackHolder
import com.jetbrains.workspaceModel.performanceTesting.validator.ValidationExpectedInfo
import com.jetbrains.workspaceModel.performanceTesting.validator.softAssert
import io.kotest.matchers.shouldBe
import io.kotest.matchers.booleans.shouldBeFalse
import io.kotest.matchers.booleans.shouldBeTrue
import io.kotest.matchers.collections.shouldBeEmpty
import io.kotest.matchers.collections.shouldContainAll
import kotlinx.coroutines.runBlocking
import org.jetbrains.concurrency.await

class LoadingGradleModulesProxyTest(context: PlaybackContext) : PlaybackHolder(
  context) {

  /**
   * The storage-condition waits compare against this exact count, so an import that yields more or
   * fewer modules never satisfies them.
   */
  private val initialModulesCount = 21
  /**
   * Sorted so it can be compared with the sorted unloaded names through shouldBe, which is
   * order-sensitive for lists.
   */
  val moduleNamesToUnload = listOf(
    "kotlin-example.servlet-web-applications.main",
    "kotlin-example.dokka.dokka-multiplatform-example",
    "kotlin-example.dokka.dokka-multiplatform-example.linuxTest",
  ).sorted()

  fun unloadGradleModules(params: TestExecutorParameters) {
    val executor = EmptyCommandExecutor(context).apply {
      execute<ImportGradleProjectCommand>()
      context.project.waitUntilModulesLoaded()

      // Unloading starts only once the storage reflects the whole import, so the command acts on
      // the full module set.
      context.project.waitUntilStorageSatisfiesCondition {
        it.getModules().count() == initialModulesCount
      }

      // Awaiting inside runBlocking makes the unload complete before the assertions below read the
      // module manager.
      runBlocking {
        SetUnloadedModulesCommand(moduleNamesToUnload.joinWithCommandArgumentSeparator(), 0)
          .execute(context).await()
      }
    }

    val moduleManager = ModuleManagerEx.getInstance(context.project)
    softAssert("Validate modules $moduleNamesToUnload") {
      moduleManager.unloadedModuleDescriptions.map { it.name }.sorted() shouldBe moduleNamesToUnload
      // Each module is checked: listed names must report not loaded, and every other module must
      // report loaded.
      moduleManager.modules.forEach {
        if (moduleNamesToUnload.contains(it.name)) {
          it.isLoaded.shouldBeFalse()
        }
        else {
          it.isLoaded.shouldBeTrue()
        }
      }
    }

    executor.execute<ExitAppCommand>()
  }

  fun reloadGradleModules(params: TestExecutorParameters) {
    // This snapshot is taken after the import settles. It supplies the expected counts and names
    // for the reload checks below.
    val initialStorage: WorkspaceEntityStorage
    val executor = EmptyCommandExecutor(context).apply {
      execute<ImportGradleProjectCommand>()
      context.project.waitUntilModulesLoaded()

      context.project.waitUntilStorageSatisfiesCondition {
        it.getModules().count() == initialModulesCount
      }
      initialStorage = context.project.getStorage()

      runBlocking {
        SetUnloadedModulesCommand(moduleNamesToUnload.joinWithCommandArgumentSeparator(), 0)
          .execute(context).await()
      }
    }

    val moduleManager = ModuleManagerEx.getInstance(context.project)
    // Expected count is the snapshot's count minus the unloaded names, e.g. 21 - 3 = 18.
    waitUntilChangesFlushedToWorkspaceModel(context.project,
      ValidationExpectedInfo(initialStorage.getModules().count() - moduleNamesToUnload.size))
    // The test then waits until the manager lists exactly as many unloaded descriptions as names
    // were requested, three here.
    Wait.silently {
      moduleManager.unloadedModuleDescriptions.size == moduleNamesToUnload.size
    }

    // An empty list reloads all previously unloaded modules
    runBlocking { SetUnloadedModulesCommand("", 0).execute(context).await() }
    // After the reload, the flushed model should again hold the full snapshot count, 21 here.
    waitUntilChangesFlushedToWorkspaceModel(context.project,
      ValidationExpectedInfo(initialStorage.getModules().count()))
    Wait.silently {
      moduleManager.unloadedModuleDescriptions.isEmpty()
    }

    waitUntilChangesFlushedToWorkspaceModel(context.project,
      ValidationExpectedInfo(initialStorage.getModules().count()))
    Wait.silently {
      // Both sides are sorted so that ordering differences between the manager and the snapshot do
      // not fail the comparison.
      moduleManager.modules.map { it.name }.sorted().toList() == initialStorage.getModules().map { it.name }.sorted().toList()
    }

    softAssert("Validate modules") {
      moduleManager.unloadedModuleDescriptions.shouldBeEmpty()
      // shouldContainAll tolerates extra modules in the manager; the next assertion requires exact
      // equality of storage names with the snapshot.
      moduleManager.modules.map { it.name } shouldContainAll initialStorage.getModules().map { it.name }.toList()
      context.project.getStorage().getModules().map { it.name }.sorted().toList() shouldBe
        initialStorage.getModules().map { it.name }.sorted().toList()
    }

    executor.execute<ExitAppCommand>()
  }
}
