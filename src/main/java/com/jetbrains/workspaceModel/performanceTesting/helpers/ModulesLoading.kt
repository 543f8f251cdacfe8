package com.jetbrains.workspaceModel.performanceTesting.helpers

import com.intellij.openapi.module.impl.ModuleManagerEx
import com.intellij.openapi.project.Project
import com.jetbrains.workspaceModel.performanceTesting.helpers.awaiters.Wait
import io.kotest.assertions.withClue

/**
 * Blocks until the module manager has loaded the project's modules.
 */
fun Project.waitUntilModulesLoaded() = withClue("Waiting for the modules of project '$name' to load") {
  // Polls for up to 30 seconds. On failure, the clue names the project.
  Wait.silently { ModuleManagerEx.getInstanceEx(this).areModulesLoaded() }
}
