package com.jetbrains.workspaceModel.performanceTesting.helpers

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardWatchEventKinds
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Watches the folder of [path] for the file to appear.
 */
class NioFileWatcher(private val path: Path, private val timeout: Duration = 30.seconds) {
  /**
   * Suspends until the file exists: true once it does, false when it hasn't appeared within the timeout.
   */
  suspend fun waitUntilCreated(): Boolean = withContext(Dispatchers.IO) {
    // The folder must exist before it can be registered; creating it lets a missing parent count
    // as "not yet".
    Files.createDirectories(path.parent)
    path.fileSystem.newWatchService().use { watcher ->
      path.parent.register(watcher, StandardWatchEventKinds.ENTRY_CREATE)
      val deadline = TimeSource.Monotonic.markNow() + timeout
      // Events only wake the loop, and existence is checked again on each pass, so a file created
      // before registration is still found.
      while (!Files.exists(path) && !deadline.hasPassedNow()) {
        watcher.poll(100, TimeUnit.MILLISECONDS)?.let { key ->
          key.pollEvents()
          // A key that isn't reset receives no further events.
          key.reset()
        }
      }
      Files.exists(path)
    }
  }
}
