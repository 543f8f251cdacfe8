/*
 * Provides blocking and suspending waits for performance tests that end when the workspace model,
 * or its cached copy on disk, matches expected entity summaries. Each wait first turns the
 * expected infos into the current OS's variant with getOsDependentValidationInfo. It then compares
 * that variant with equalsSkipNullFields against the getEntitiesSummary of a storage. The
 * listener-based wait counts down a latch from workspace model change events, while the other
 * waits poll through Wait helpers.
 */
package com.jetbrains.workspaceModel.performanceTesting.helpers.awaiters

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.playback.PlaybackContext
import com.intellij.workspaceModel.ide.WorkspaceModel
import com.intellij.workspaceModel.ide.WorkspaceModelChangeListener
import com.intellij.workspaceModel.ide.WorkspaceModelTopics
import com.intellij.workspaceModel.storage.VersionedStorageChange
import com.intellij.workspaceModel.storage.WorkspaceEntityStorage
import com.jetbrains.workspaceModel.performanceTesting.cache.WorkspaceStorageSerializerFacade
import com.jetbrains.workspaceModel.performanceTesting.cache.getProjectCachePath
import com.jetbrains.workspaceModel.performanceTesting.extension.getEntitiesSummary
import com.jetbrains.workspaceModel.performanceTesting.helpers.NioFileWatcher
import com.jetbrains.workspaceModel.performanceTesting.helpers.shortcuts.getStorage
import com.jetbrains.workspaceModel.performanceTesting.helpers.waitUntilModulesLoaded
import com.jetbrains.workspaceModel.performanceTesting.validator.ValidationExpectedInfo
import com.jetbrains.workspaceModel.performanceTesting.validator.dryRunValidateWorkspaceStorageToJps
import com.jetbrains.workspaceModel.performanceTesting.validator.getOsDependentValidationInfo
import io.kotest.assertions.withClue
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

private val LOG = Logger.getInstance("workspaceModelChangesAwaiter")

/**
 * Blocks for at most five seconds until the live storage matches expectedInfo; on timeout it only
 * logs a warning and returns normally, so callers get no failure signal.
 */
fun waitUntilChangesFlushedToWorkspaceModel(project: Project, vararg expectedInfo: ValidationExpectedInfo) {
  val messageBusConnection = project.messageBus.connect()
  val workspaceModelTopics = WorkspaceModelTopics.getInstance(project)
  // Whichever check first sees a match counts this down; further countDown calls on a latch
  // already at zero do nothing.
  val workspaceModelIsReadyFlag = CountDownLatch(1)
  val expectedOSDependedValidationInfo = getOsDependentValidationInfo(*expectedInfo)

  fun checkChanges() {
    if (expectedOSDependedValidationInfo.equalsSkipNullFields(project.getStorage().getEntitiesSummary())) {
      workspaceModelIsReadyFlag.countDown()
    }
  }

  //Run change listener and keep a link to it
  val job = runBlocking {
    // The subscription is made in a child coroutine; runBlocking waits for it to finish and
    // returns its Job, which is cancelled after the wait.
    launch {
      workspaceModelTopics.subscribeImmediately(messageBusConnection, object : WorkspaceModelChangeListener {
        override fun changed(event: VersionedStorageChange) {
          checkChanges()
        }
      })
    }
  }
  // immediately check the condition after subscription before change event will be propagated
  checkChanges()

  // The latch may already be at zero here if the direct check above matched before any change
  // event arrived.
  val timeoutSec = 5L
  // await returns true as soon as the latch reaches zero and false if five seconds pass without a
  // match.
  val finishedOnTime = workspaceModelIsReadyFlag.await(timeoutSec, TimeUnit.SECONDS)
  if (!finishedOnTime) {
    LOG.warn("Waiting for expected workspace model changes took too long. Timeout in $timeoutSec sec has expired")
  }

  // Disconnecting stops change events, so checkChanges no longer runs after this wait; the extra
  // countDown only makes sure the latch is released.
  messageBusConnection.disconnect()
  workspaceModelIsReadyFlag.countDown()
  runBlocking {
    try {
      job.cancelAndJoin() //cancel change listener coroutine
    }
    catch (cancellationException: CancellationException) {
      // cancellation of the listener coroutine is expected here
    }
  }

}

/**
 * Waits until [condition] holds for the current workspace model storage.
 */
fun Project.waitUntilStorageSatisfiesCondition(condition: (WorkspaceEntityStorage) -> Boolean) {
  withClue("Waiting for workspace model to satisfy condition") {
    Wait.silently {
      // The current snapshot is read on every evaluation, so changes applied between checks are
      // seen.
      condition(WorkspaceModel.getInstance(this).entityStorage.current)
    }
  }
}

fun waitUntilStoragePopulated(context: PlaybackContext,
                              workspaceStorageGetter: () -> WorkspaceEntityStorage = { context.project.getStorage() },
                              vararg validationExpectedInfo: ValidationExpectedInfo): Duration {
  val measureTime = TimeSource.Monotonic.markNow()

  val project = context.project

  project.waitUntilModulesLoaded()

  val expectedOSDependedValidationInfo = getOsDependentValidationInfo(*validationExpectedInfo)

  // Polls once per second for up to 30 seconds. Both the summary match and the dry-run JPS
  // validation must pass, and the getter re-reads the storage on every attempt.
  Wait.untilWithoutException(Duration.seconds(30), Duration.seconds(1)) {
    expectedOSDependedValidationInfo.equalsSkipNullFields(workspaceStorageGetter().getEntitiesSummary()) &&
    dryRunValidateWorkspaceStorageToJps(context, workspaceStorageGetter, *validationExpectedInfo)
  }
  // The measured time also includes waiting for modules to load, not only the polling.
  return measureTime.elapsedNow()
}

suspend fun waitUntilProjectCacheFileCreated(project: Project): Boolean {
  val path = getProjectCachePath(project)
  // The watcher's result is returned as is; waitUntilProjectCacheStored ignores it and carries on.
  return NioFileWatcher(path).waitUntilCreated()
}

suspend fun waitUntilProjectCacheInExpectedState(project: Project, vararg expectedInfo: ValidationExpectedInfo) {
  val workspaceModelStorageSerializationService = WorkspaceStorageSerializerFacade(project)
  val expectedOSDependedValidationInfo = getOsDependentValidationInfo(*expectedInfo)

  Wait.untilWithoutException {
    // The cache file is deserialized afresh on every attempt, so later writes to it are picked up.
    val storageFromCache = workspaceModelStorageSerializationService.deserialize(getProjectCachePath(project)).toStorage()
    expectedOSDependedValidationInfo.equalsSkipNullFields(storageFromCache.getEntitiesSummary())
  }
}

suspend fun waitUntilProjectCacheStored(project: Project, vararg validationExpectedInfo: ValidationExpectedInfo) {
  // The state check starts only after the wait for the cache file has finished.
  waitUntilProjectCacheFileCreated(project)
  waitUntilProjectCacheInExpectedState(project, *validationExpectedInfo)
}
