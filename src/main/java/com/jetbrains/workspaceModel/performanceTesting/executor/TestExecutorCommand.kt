package com.jetbrains.workspaceModel.performanceTesting.executor

import com.intellij.openapi.ui.playback.PlaybackContext
import com.intellij.openapi.ui.playback.commands.AbstractCommand
import com.jetbrains.workspaceModel.performanceTesting.helpers.shortcuts.executeInBackground
import java.lang.reflect.InvocationTargetException
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise

/**
 * Runs one scenario of a proxy test. The text is `<fully qualified test class>#<method> [payload]`: the test is created
 * with the playback context, and the method is called with the payload on a pooled thread. The promise is resolved when
 * the scenario returns and rejected with its error.
 */
class TestExecutorCommand(text: String, line: Int) : AbstractCommand(text, line) {
  override fun _execute(context: PlaybackContext): Promise<Any?> {
    // The name part needs at least one '#': with none, reading the second element throws here,
    // before any promise exists. Parts after a second '#' are ignored. Without a space, the
    // payload is empty.
    val (testClassName, methodName) = text.substringBefore(' ').split('#')
    val parameters = TestExecutorParameters(text.substringAfter(' ', ""))
    val promise = AsyncPromise<Any?>()
    executeInBackground {
      try {
        val testClass = Class.forName(testClassName)
        val test = testClass.getConstructor(PlaybackContext::class.java).newInstance(context)
        testClass.getMethod(methodName, TestExecutorParameters::class.java).invoke(test, parameters)
        promise.setResult(null)
      }
      catch (exception: InvocationTargetException) {
        // Errors from the scenario reach the promise unwrapped from the reflection exception.
        promise.setError(exception.targetException)
      }
      catch (exception: Throwable) {
        promise.setError(exception)
      }
    }
    return promise
  }
}
