/*
 * Exposes two Gradle test entry points that share one pattern: read expected validation infos from
 * the parameters' JSON payload, spread them into an inherited cache test template, and pass a
 * block that imports the Gradle project through an EmptyCommandExecutor. They differ only in which
 * template they call.
 */
package com.jetbrains.workspaceModel.performanceTesting.tests.gradle

import com.intellij.openapi.ui.playback.PlaybackContext
import com.jetbrains.performancePlugin.gradle.ImportGradleProjectCommand
import com.jetbrains.workspaceModel.performanceTesting.executor.EmptyCommandExecutor
import com.jetbrains.workspaceModel.performanceTesting.executor.TestExecutorParameters
import com.jetbrains.workspaceModel.performanceTesting.tests.template.WorkspaceModelCacheDeserializationTestTemplate
import com.jetbrains.workspaceModel.performanceTesting.validator.ValidationExpectedInfo

class WorkspaceModelCacheGradleProxyTest(context: PlaybackContext) : WorkspaceModelCacheDeserializationTestTemplate(context) {

  fun cacheDeserializationGradle(params: TestExecutorParameters) {
    // The payload must deserialize to an array of ValidationExpectedInfo, and the spread operator
    // passes its elements as separate varargs.
    val infos = params.deserializePayloadFromJson<Array<ValidationExpectedInfo>>()
    cacheDeserializationTestTemplate(*infos) {
      EmptyCommandExecutor(context).apply { execute<ImportGradleProjectCommand>() }
    }
  }

  fun loadingFromCacheGradle(params: TestExecutorParameters) {
    val infos = params.deserializePayloadFromJson<Array<ValidationExpectedInfo>>()
    loadingFromCacheTestTemplate(*infos) {
      EmptyCommandExecutor(context).apply { execute<ImportGradleProjectCommand>() }
    }
  }
}
