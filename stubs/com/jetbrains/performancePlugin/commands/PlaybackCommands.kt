// Stand-in for the host IDE: the performance plug-in's commands that open a project and exit, and the last step of
// its imports.
package com.jetbrains.performancePlugin.commands

import com.intellij.configurationStore.saveDocumentsAndProjectSettings
import com.intellij.openapi.application.ex.ApplicationManagerEx
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.openapi.ui.playback.PlaybackContext
import com.intellij.openapi.ui.playback.commands.AbstractCommand
import com.intellij.workspaceModel.ide.WorkspaceModel
import com.intellij.workspaceModel.storage.WorkspaceEntity
import java.nio.file.Path
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises

/** `%openProject <dir> [false]`: opens the project in `<dir>` and makes it the context's project. */
class OpenProjectCommand(text: String, line: Int) : AbstractCommand(text, line) {
  override fun _execute(context: PlaybackContext): Promise<Any?> {
    context.project = ProjectManagerEx.getInstance().openProject(Path.of(text.split(" ")[1]))
    return Promises.resolvedPromise(null)
  }
}

/** Closes every open project and stops the write thread; the JVM goes on, so several scenarios can run in one. */
class ExitAppCommand(text: String, line: Int) : AbstractCommand(text, line) {
  override fun _execute(context: PlaybackContext): Promise<Any?> {
    ProjectManagerEx.getInstance().openProjects.forEach { ProjectManagerEx.getInstance().closeAndDispose(it) }
    ApplicationManagerEx.getApplicationEx().exit()
    return Promises.resolvedPromise(null)
  }
}

/** Replaces everything in the project's workspace model with the imported [entities], then saves the project files. */
internal fun replaceProjectModel(project: Project, entities: List<WorkspaceEntity>): Promise<Any?> {
  WorkspaceModel.getInstance(project).updateProjectModel { builder ->
    builder.entities(WorkspaceEntity::class.java).toList().forEach(builder::removeEntity)
    entities.forEach(builder::addEntity)
  }
  saveDocumentsAndProjectSettings(project)
  return Promises.resolvedPromise(null)
}
