/*
 * Helpers that drive performance-test playback: each command runner wraps a fresh
 * EmptyCommandExecutor, and they differ in how they run it (scheduled on the write thread,
 * blocking, or suspending). They return the executor to the caller. Background work is launched in
 * the shared supervisorScope. The project shortcuts open a directory while timing it, and close
 * the current project while waiting for the close event.
 */
package com.jetbrains.workspaceModel.performanceTesting.helpers.shortcuts

import com.intellij.ide.GeneralSettings
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.application.ex.ApplicationManagerEx
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.ProjectManagerListener
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.ui.playback.PlaybackContext
import com.intellij.openapi.ui.playback.commands.AbstractCommand
import com.jetbrains.performancePlugin.commands.OpenProjectCommand
import com.jetbrains.workspaceModel.performanceTesting.executor.EmptyCommandExecutor
import com.jetbrains.workspaceModel.performanceTesting.helpers.awaiters.Wait
import com.jetbrains.workspaceModel.performanceTesting.tests.supervisorScope
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlin.time.ExperimentalTime
import kotlin.time.measureTime
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.jetbrains.concurrency.await

/**
 * Executes command and waits for it's completion on write thread.
 */
inline fun <reified T : AbstractCommand> executeOnWriteThread(context: PlaybackContext): EmptyCommandExecutor {
  val commandExecutor = EmptyCommandExecutor(context)
  // The command is only scheduled here, so this function returns before the command has run;
  // callers cannot assume the returned executor has finished.
  ApplicationManagerEx.getApplicationEx().invokeLaterOnWriteThread {
    WriteAction.runAndWait<Exception> {
      commandExecutor.execute<T>()
    }
  }
  return commandExecutor
}

/**
 * Executes command and blocks until its completion
 */
inline fun <reified T : AbstractCommand> execute(context: PlaybackContext): EmptyCommandExecutor {
  val commandExecutor = EmptyCommandExecutor(context)
  commandExecutor.execute<T>()
  return commandExecutor
}

/**
 * Executes command in suspend way
 */
suspend inline fun <reified T : AbstractCommand> executeAsync(context: PlaybackContext): EmptyCommandExecutor {
  val commandExecutor = EmptyCommandExecutor(context)
  commandExecutor.executeAsync<T>()
  return commandExecutor
}

/**
 * The returned Job lets callers join or cancel the action.
 */
fun executeInBackground(action: () -> Unit): Job = supervisorScope.launch { action() }

@OptIn(ExperimentalTime::class)
fun openProjectShortcut(context: PlaybackContext, projectDir: Path = context.project.guessProjectDir()!!.toNioPath()): Duration {
  GeneralSettings.getInstance().confirmOpenNewProject = 1
  // The measured duration covers both the command call and the wait for its promise.
  return measureTime {
    val promise = OpenProjectCommand("%openProject $projectDir false", 0).execute(context)
    // Blocks the calling thread until the open promise resolves.
    runBlocking { promise.await() }
  }
}

@OptIn(ExperimentalTime::class)
fun closeProjectShortcut(context: PlaybackContext) {
  // The listener counts down on any project's close event, not only context.project.
  val projectClosedLatch = CountDownLatch(1)
  val messageBusConnection = ApplicationManagerEx.getApplicationEx().messageBus.connect()
  // The subscription is made before the close is scheduled so that the event cannot fire
  // unobserved.
  messageBusConnection.subscribe(ProjectManager.TOPIC, object: ProjectManagerListener {
    override fun projectClosed(project: Project) {
      projectClosedLatch.countDown()
    }
  })

  // Waits until at least one project is open before closing.
  Wait.silently {
    ProjectManagerEx.getInstance().openProjects.isNotEmpty()
  }

  ApplicationManagerEx.getApplicationEx().invokeLaterOnWriteThread {
    ProjectManagerEx.getInstance().closeAndDispose(context.project)
  }
  val logger = Logger.getInstance(ApplicationManagerEx::class.java)
  val timeToFireEvent = measureTime {
    // On timeout this only logs a warning; the elapsed time is still logged and the method returns
    // normally.
    val closingResult = projectClosedLatch.await(15, TimeUnit.SECONDS)
    if (!closingResult) {
      logger.warn("Project closed event hasn't been fired in 15 sec")
    }
  }
  logger.info("Project closed in ${timeToFireEvent}")
  // Disconnecting stops the listener from outliving this call.
  messageBusConnection.disconnect()
}
