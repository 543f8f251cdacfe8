/*
 * Checks that a project's workspace model, once written to its on-disk cache, reads back into a
 * storage that matches the JPS project. Both template methods run the caller's import action, wait
 * for the storage to be populated and for the cache to be stored, then pass
 * validateWorkspaceModelToJpsProject a lambda that deserializes the cache file into a storage. The
 * second template closes and reopens the project before validating, so the cache it checks is the
 * one present after reopening. Each template ends by executing ExitAppCommand.
 */
package com.jetbrains.workspaceModel.performanceTesting.tests.template

import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.ui.playback.PlaybackContext
import com.jetbrains.performancePlugin.commands.ExitAppCommand
import com.jetbrains.workspaceModel.performanceTesting.cache.WorkspaceStorageSerializerFacade
import com.jetbrains.workspaceModel.performanceTesting.cache.getProjectCachePath
import com.jetbrains.workspaceModel.performanceTesting.executor.EmptyCommandExecutor
import com.jetbrains.workspaceModel.performanceTesting.helpers.awaiters.waitUntilProjectCacheStored
import com.jetbrains.workspaceModel.performanceTesting.helpers.awaiters.waitUntilStoragePopulated
import com.jetbrains.workspaceModel.performanceTesting.helpers.shortcuts.closeProjectShortcut
import com.jetbrains.workspaceModel.performanceTesting.helpers.shortcuts.openProjectShortcut
import com.jetbrains.workspaceModel.performanceTesting.tests.PlaybackHolder
import com.jetbrains.workspaceModel.performanceTesting.validator.ValidationExpectedInfo
import com.jetbrains.workspaceModel.performanceTesting.validator.validateWorkspaceModelToJpsProject
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.jetbrains.concurrency.await

/**
 * Base for tests that import a project via [importProjectAction] and check the workspace model restored from its cache.
 */
abstract class WorkspaceModelCacheDeserializationTestTemplate(context: PlaybackContext): PlaybackHolder(context) {
  
  /**
   * Imports the project, waits until its cache is stored and validates the deserialized cache against [validationExpectedInfo]
   */
  protected fun cacheDeserializationTestTemplate(
    vararg validationExpectedInfo: ValidationExpectedInfo,
    importProjectAction: () -> Unit) {

    importProjectAction()
    // The storage wait comes before the cache wait, so the cache is inspected only after the
    // imported entities have reached the storage.
    waitUntilStoragePopulated(context = context, validationExpectedInfo = validationExpectedInfo)
    runBlocking { waitUntilProjectCacheStored(context.project, *validationExpectedInfo) }

    // The lambda is not run here; each time the validator invokes it, a new facade rereads the
    // cache file at that moment.
    val deserializationCallback = {
      val objectsSerializationHandler = WorkspaceStorageSerializerFacade(context.project)
      val deserializeWsm = objectsSerializationHandler.deserialize(getProjectCachePath(context.project))
      deserializeWsm.toStorage()
    }

    validateWorkspaceModelToJpsProject(context, deserializationCallback, *validationExpectedInfo)
    exitApp()
  }

  /**
   * Loading from the caches
   */
  protected fun loadingFromCacheTestTemplate(
    vararg validationExpectedInfo: ValidationExpectedInfo,
    importProjectAction: () -> Unit, ){

    importProjectAction()
    waitUntilStoragePopulated(context = context, validationExpectedInfo = validationExpectedInfo)

    // Both paths are taken while the first project instance is still open, and the cache path is
    // reused after reopening rather than recomputed; the !! throws if no project directory can be
    // guessed.
    val projectDir = ProjectUtil.guessProjectDir(context.project)!!.toNioPath()
    val projectCachePath = getProjectCachePath(context.project)
    closeProjectShortcut(context)
    openProjectShortcut(context, projectDir)

    // Both waits repeat after reopening so validation sees the model loaded for the reopened
    // project.
    waitUntilStoragePopulated(context = context, validationExpectedInfo = validationExpectedInfo)
    runBlocking { waitUntilProjectCacheStored(context.project, *validationExpectedInfo) }
    val deserializationCallback = {
      val objectsSerializationHandler = WorkspaceStorageSerializerFacade(context.project)
      val deserializeWsm = objectsSerializationHandler.deserialize(projectCachePath)
      deserializeWsm.toStorage()
    }

    validateWorkspaceModelToJpsProject(context, deserializationCallback, *validationExpectedInfo)
    exitApp()
  }

  // Runs ExitAppCommand through its two-argument constructor and waits for it to finish
  private fun exitApp() {
    EmptyCommandExecutor(context).apply {
      runBlocking {
        // The constructor is picked by reflection as the only one with two parameters and called
        // with an empty string and 0; single throws if there is no such constructor or more than
        // one.
        val instance = ExitAppCommand::class.constructors.single { it.parameters.size == 2 }.call("", 0)
        // await suspends inside runBlocking, so exitApp returns only once the command's promise
        // completes.
        instance.execute(context).await()
      }
    }
  }
}
