/*
 * Runs a Scala project import check inside a playback context. It waits for the project's modules
 * to load, compares the workspace model with the JPS project against fixed expected counts, and
 * then shuts the application down through the exit command.
 */
package com.jetbrains.workspaceModel.performanceTesting.tests.scala

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.ui.playback.PlaybackContext
import com.jetbrains.performancePlugin.commands.ExitAppCommand
import com.jetbrains.workspaceModel.performanceTesting.executor.EmptyCommandExecutor
import com.jetbrains.workspaceModel.performanceTesting.executor.TestExecutorParameters
import com.jetbrains.workspaceModel.performanceTesting.helpers.waitUntilModulesLoaded
import com.jetbrains.workspaceModel.performanceTesting.tests.PlaybackHolder
import com.jetbrains.workspaceModel.performanceTesting.validator.ValidationExpectedInfo
import com.jetbrains.workspaceModel.performanceTesting.validator.validateWorkspaceModelToJpsProject
import kotlinx.coroutines.runBlocking
import org.jetbrains.concurrency.await

private val LOG: Logger = Logger.getInstance(ImportScalaProjectProxyTest::class.java)

class ImportScalaProjectProxyTest(context: PlaybackContext) : PlaybackHolder(context) {
    fun importScalaProject(params: TestExecutorParameters) {
        val project = context.project
        project.waitUntilModulesLoaded()
        // Runs only after the wait above, so the comparison sees the loaded modules; the expected
        // counts are fixed for this project.
        validateWorkspaceModelToJpsProject(context, ValidationExpectedInfo(
            39,
            0,
            0,
            190,
            contentRootsCount = 39,
            sourceRootsCount = 72
        ))
        // Shuts down the application via exit app command
        EmptyCommandExecutor(context).run {
            runBlocking {
                // Uses reflection to pick the constructor with exactly two parameters, and single
                // throws unless exactly one matches; runBlocking and await hold the caller until
                // the exit command's result completes.
                ExitAppCommand::class.constructors.single { it.parameters.size == 2 }
                    .call("", 0).execute(context).await()
            }
        }
    }
}
