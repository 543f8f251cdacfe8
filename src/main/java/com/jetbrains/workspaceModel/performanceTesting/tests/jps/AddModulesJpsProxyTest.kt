/*
 * Runs a playback test that waits for the project's modules to load, adds the modules described by
 * the test payload and checks the workspace model against them. It then exits the application.
 * Each command's promise is awaited inside runBlocking, so the steps run strictly in order: load,
 * add, validate, exit.
 */
package com.jetbrains.workspaceModel.performanceTesting.tests.jps

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.ui.playback.PlaybackContext
import com.jetbrains.performancePlugin.commands.ExitAppCommand
import com.jetbrains.workspaceModel.performanceTesting.command.addModule.AddModulesCommand
import com.jetbrains.workspaceModel.performanceTesting.executor.EmptyCommandExecutor
import com.jetbrains.workspaceModel.performanceTesting.executor.TestExecutorParameters
import com.jetbrains.workspaceModel.performanceTesting.helpers.shortcuts.getStorage
import com.jetbrains.workspaceModel.performanceTesting.helpers.waitUntilModulesLoaded
import com.jetbrains.workspaceModel.performanceTesting.tests.PlaybackHolder
import com.jetbrains.workspaceModel.performanceTesting.validator.validateWorkspaceModelToModulesDto
import kotlinx.coroutines.runBlocking
import org.jetbrains.concurrency.Promises

private val LOG: Logger = Logger.getInstance(AddModulesJpsProxyTest::class.java)

class AddModulesJpsProxyTest(context: PlaybackContext) : PlaybackHolder(context) {
  fun addModules(params: TestExecutorParameters) {
    // Waiting first means the add command and the validation both start only after module loading
    // has finished.
    context.project.waitUntilModulesLoaded()
    val addModulesCmd = AddModulesCommand(params.payload, 0)
    runBlocking {
      Promises.await(addModulesCmd.execute(context))
    }
    // The storage is passed as a lambda, so it is read only when validation calls it, after the
    // add command has finished.
    validateWorkspaceModelToModulesDto(context, addModulesCmd.getModulesDto(context)) { context.project.getStorage() }
    val executor = EmptyCommandExecutor(context)
    runBlocking {
      // Reflection picks the single ExitAppCommand constructor with two parameters and calls it
      // with an empty string and 0. single throws if no constructor, or more than one, has two
      // parameters.
      Promises.await(ExitAppCommand::class.constructors.single { it.parameters.size == 2 }.call("", 0).execute(executor.context))
    }
  }
}
