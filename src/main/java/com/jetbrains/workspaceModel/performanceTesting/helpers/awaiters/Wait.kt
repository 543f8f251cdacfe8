package com.jetbrains.workspaceModel.performanceTesting.helpers.awaiters

import com.intellij.openapi.diagnostic.Logger
import io.kotest.assertions.failure
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource

/**
 * Blocking polls that fail with an assertion error when the time runs out.
 */
object Wait {
  private val LOG = Logger.getInstance(Wait::class.java)

  /**
   * Polls [condition] until it holds, for up to 30 seconds; an exception from it is thrown on.
   */
  fun silently(condition: () -> Boolean) = until(30.seconds, 100.milliseconds, condition = condition)

  /**
   * Polls [condition] every [interval] until it holds; an exception from it counts as "not yet", and the last one is
   * the cause of the failure.
   */
  fun untilWithoutException(timeout: Duration = 30.seconds, interval: Duration = 1.seconds, condition: () -> Boolean) {
    var lastError: Throwable? = null
    until(timeout, interval, { lastError }) {
      runCatching(condition).onFailure {
        LOG.info("Condition failed: $it")
        // The error is kept rather than thrown, so polling goes on; only the last one becomes the
        // failure's cause.
        lastError = it
      }.getOrDefault(false)
    }
  }

  private fun until(timeout: Duration, interval: Duration, cause: () -> Throwable? = { null }, condition: () -> Boolean) {
    val deadline = TimeSource.Monotonic.markNow() + timeout
    // The deadline is checked only after a failed condition, so the total wait can pass the
    // timeout by one interval plus one call of the condition.
    while (!condition()) {
      if (deadline.hasPassedNow()) throw failure("The condition wasn't met within $timeout", cause())
      Thread.sleep(interval.inWholeMilliseconds)
    }
  }
}
