/*
 * Checks that a project's workspace model storage matches the JPS model loaded from disk, or a
 * list of expected module DTOs. The public entry points first save documents and settings through
 * an EmptyCommandExecutor. validateWorkspaceModelToJpsProject then waits for the storage to be
 * populated and calls validateStorageToJpsProject, which loads the JPS model under a one-minute
 * timeout and runs two validators with kotest's soft error collection. The dry-run variant turns
 * any thrown failure into false. The storage getter is called separately for each validator, so
 * each one gets whatever storage the getter returns at that moment.
 */
package com.jetbrains.workspaceModel.performanceTesting.validator

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtilCore
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.ui.playback.PlaybackContext
import com.intellij.project.stateStore
import com.intellij.workspaceModel.ide.toPath
import com.intellij.workspaceModel.storage.WorkspaceEntityStorage
import com.jetbrains.workspaceModel.performanceTesting.command.SaveDocumentsAndSettingsCommand
import com.jetbrains.workspaceModel.performanceTesting.command.addModule.ModuleEntityDto
import com.jetbrains.workspaceModel.performanceTesting.executor.EmptyCommandExecutor
import com.jetbrains.workspaceModel.performanceTesting.extension.getModules
import com.jetbrains.workspaceModel.performanceTesting.helpers.awaiters.waitUntilStoragePopulated
import com.jetbrains.workspaceModel.performanceTesting.helpers.loadJpsModel
import com.jetbrains.workspaceModel.performanceTesting.helpers.shortcuts.getStorage
import com.jetbrains.workspaceModel.performanceTesting.validator.legacyBridge.WorkspaceStorageToEntityBridgeValidator
import com.jetbrains.workspaceModel.performanceTesting.validator.workspaceModel.ModuleEntityToDtoValidator
import com.jetbrains.workspaceModel.performanceTesting.validator.workspaceModel.WorkspaceStorageToJpsProjectValidator

import io.kotest.assertions.ErrorCollectionMode
import io.kotest.assertions.assertSoftly
import io.kotest.assertions.errorCollector
import io.kotest.assertions.throwCollectedErrors
import io.kotest.assertions.fail
import io.kotest.assertions.withClue
import io.kotest.matchers.collections.shouldBeSameSizeAs
import io.kotest.matchers.sequences.shouldHaveSize

import java.nio.file.Path

import kotlin.io.path.Path
import kotlin.time.Duration.Companion.minutes
import kotlin.time.TimeSource

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

import org.jetbrains.jps.model.JpsModel

private val LOG = Logger.getInstance("Validators")
/**
 * Upper bound for loadJpsModel; exceeding it becomes a kotest failure instead of a coroutine
 * cancellation.
 */
private val projectLoadingTimeout = 1.minutes

/**
 * Builds the path as the IDE system directory plus external_build_system plus
 * "<name>.<locationHash>", so a project named demo with hash ab12 maps to
 * <system>/external_build_system/demo.ab12.
 */
internal fun getProjectExternalConfigPath(project: Project): Path {
  val externalConfigPath = Path(PathManager.getSystemPath())
    .resolve("external_build_system")
    .resolve("${project.name}.${project.locationHash}")
  LOG.info("External project config path: $externalConfigPath")
  return externalConfigPath
}

private fun validateStorageToJpsProject(
  context: PlaybackContext,
  workspaceStorageGetter: () -> WorkspaceEntityStorage,
  vararg expectedInfo: ValidationExpectedInfo
) {
  val project = context.project
  var jpsModel: JpsModel? = null

  LOG.info("Loading Jps model ...")
  if (ProjectUtilCore.isExternalStorageEnabled(project)) {
    // Set as a JVM-wide system property before the JPS model loads, and not cleared in this
    // function, so it remains set for later validations.
    System.setProperty("external.project.config", getProjectExternalConfigPath(project).toString())
  }
  try {
    runBlocking {
      withTimeout(projectLoadingTimeout) {
        val timeMark = TimeSource.Monotonic.markNow()
        // Assigned inside the coroutine lambda, which is why jpsModel is a nullable var;
        // guessProjectDir()!! throws if the project has no directory.
        jpsModel = loadJpsModel(project.guessProjectDir()!!.toNioPath())
        val timeSpent = timeMark.elapsedNow()
        LOG.info("Loading Jps model took: $timeSpent")
      }
    }
  }
  catch (exception: TimeoutCancellationException) {
    // fail throws an AssertionError, so the jpsModel!! below is never reached with a null model
    // after a timeout.
    fail("Loading Jps model took longer than: $projectLoadingTimeout")
  }


  // We don't want to exit from the validator method after first error while validating. We want to iterate over all collected failures and
  // throw single error with all these failures
  // error collection mode can be modified in test code for performance validators, after it restored back to Hard as by default
  if (errorCollector.getCollectionMode() == ErrorCollectionMode.Soft) {
    // The caller is already collecting softly, so failures stay in the collector, and the caller
    // that set Soft mode is left to throw them.
    val workspaceStorageValidator = WorkspaceStorageToJpsProjectValidator(workspaceStorageGetter(), jpsModel!!.project, *expectedInfo)
    workspaceStorageValidator.validate()
    // The getter is called again here rather than reusing the first storage, so this validator
    // sees the storage as it is now.
    val entitiesBridgeValidator = WorkspaceStorageToEntityBridgeValidator(workspaceStorageGetter(), project, *expectedInfo)
    entitiesBridgeValidator.validate()
  }
  else {
    // Soft mode lets both validators run to the end so that all their mismatches are gathered.
    errorCollector.setCollectionMode(ErrorCollectionMode.Soft)
    try {
      val workspaceStorageValidator = WorkspaceStorageToJpsProjectValidator(workspaceStorageGetter(), jpsModel!!.project, *expectedInfo)
      workspaceStorageValidator.validate()
      val entitiesBridgeValidator = WorkspaceStorageToEntityBridgeValidator(workspaceStorageGetter(), project, *expectedInfo)
      entitiesBridgeValidator.validate()
    }
    finally {
      // What to do if validators throw exceptions on their own, not errors collecting
      errorCollector.setCollectionMode(ErrorCollectionMode.Hard)
      // Hard mode is restored before throwing, so the collector is back in its default mode even
      // if a validator threw; throwCollectedErrors then raises everything gathered as one error.
      errorCollector.throwCollectedErrors()
    }
  }
}

fun validateWorkspaceModelToJpsProject(
  context: PlaybackContext,
  workspaceStorageGetter: () -> WorkspaceEntityStorage,
  vararg expectedInfo: ValidationExpectedInfo
) {
  val commandExecutor = EmptyCommandExecutor(context)

  // Flushes in-memory documents and settings to disk, so the JPS model loaded later reads the
  // current state.
  runBlocking { commandExecutor.execute<SaveDocumentsAndSettingsCommand>() }

  // Blocks until the storage reflects the expected info, so validation does not run against a
  // half-populated storage.
  waitUntilStoragePopulated(context, workspaceStorageGetter, *expectedInfo)

  validateStorageToJpsProject(context, workspaceStorageGetter, *expectedInfo)
}

fun validateWorkspaceModelToJpsProject(context: PlaybackContext, vararg expectedInfo: ValidationExpectedInfo) {
  // Uses the project's own storage as the getter.
  validateWorkspaceModelToJpsProject(context, { context.project.getStorage() }, *expectedInfo)
}

/*
Function can throw exception as someone collect error and pass to it custom workspaceStorageGetter.
It will violate collection mode, so dry run validation should be only one with by default storage
 */
fun dryRunValidateWorkspaceStorageToJps(
  context: PlaybackContext,
  workspaceStorageGetter: () -> WorkspaceEntityStorage,
  vararg expectedInfo: ValidationExpectedInfo
): Boolean {
  // Unlike validateWorkspaceModelToJpsProject, this does not wait for storage population;
  // failures, assertion errors included, are logged and reported as false.
  return try {
    LOG.info("Dry run validation started ...")
    val commandExecutor = EmptyCommandExecutor(context)

    runBlocking { commandExecutor.execute<SaveDocumentsAndSettingsCommand>() }
    validateStorageToJpsProject(context, workspaceStorageGetter, *expectedInfo)
    true
  }
  catch (exception: Throwable) {
    LOG.warn("Dry run validation failed", exception)
    false
  }
  finally {
    LOG.info("Dry run validation finished")
  }
}

/**
 * Save first, then find the single root module, then compare all other modules position by
 * position with expectedModules.
 */
fun validateWorkspaceModelToModulesDto(context: PlaybackContext,
                                       expectedModules: List<ModuleEntityDto>,
                                       workspaceStorageGetter: () -> WorkspaceEntityStorage) {
  val commandExecutor = EmptyCommandExecutor(context)

  runBlocking { commandExecutor.execute<SaveDocumentsAndSettingsCommand>() }
  val workspaceStorage = workspaceStorageGetter()

  val rootModule = withClue("High level module validation") {
    assertSoftly {
      val projectRootPath = context.project.stateStore.projectBasePath
      // A root module is one with a content root whose URL, as a path, equals the project base
      // path.
      val rootModules = workspaceStorage.getModules().filter { module ->
        module.contentRoots
          .any { root -> root.url.toPath() == projectRootPath }
      }

      // If the count is not exactly one, rootModules.single() on the next line throws, so no root
      // module is returned.
      withClue("Only 1 root module expected in a project with path: $projectRootPath") { rootModules.shouldHaveSize(1) }
      // only lazy collection right here
      rootModules.single()
    }
  }

  // Modules are queried again and the root is dropped by equality; toList fixes the order used for
  // pairing.
  val actualModules = workspaceStorage.getModules().filter { it != rootModule }.toList()

  withClue("Modules validation") {
    assertSoftly {
      // zip stops at the shorter list, so a surplus module on either side is reported only by this
      // size check; pairing is by position, so expectedModules must follow the order the storage
      // returns.
      actualModules.shouldBeSameSizeAs(expectedModules)

      actualModules
        .zip(expectedModules)
        .forEach { (actual, expected) ->
          // already soft, therefore no `assertSoftly` needed inside
          ModuleEntityToDtoValidator(actual, expected)
            .validate()
        }
    }
  }
}
