// Stand-in for the host IDE: opens a project from its folder and closes it.
package com.intellij.openapi.project.ex

import com.intellij.configurationStore.saveDocumentsAndProjectSettings
import com.intellij.openapi.application.ex.ApplicationManagerEx
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.workspaceModel.ide.WorkspaceModel
import com.intellij.workspaceModel.ide.impl.jps.serialization.toEntities
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import org.jetbrains.jps.model.serialization.JpsSerializationManager

class ProjectManagerEx private constructor() {
  private val projects = CopyOnWriteArrayList<Project>()

  val openProjects: List<Project> get() = projects.toList()

  /** Loads the modules, libraries and artifacts of the project files in [projectDir] into a new project's workspace model. */
  fun openProject(projectDir: Path): Project {
    val project = Project(projectDir.toAbsolutePath().normalize())
    val entities = JpsSerializationManager.getInstance().loadModel(project.basePath).project.toEntities()
    WorkspaceModel.getInstance(project).updateProjectModel { builder -> entities.forEach(builder::addEntity) }
    projects += project
    return project
  }

  fun closeAndDispose(project: Project): Boolean {
    saveDocumentsAndProjectSettings(project)
    projects -= project
    ApplicationManagerEx.getApplicationEx().messageBus.publish(ProjectManager.TOPIC) { it.projectClosed(project) }
    // Always true here; the IDE returns false when closing is cancelled.
    return true
  }

  companion object {
    private val instance = ProjectManagerEx()

    fun getInstance() = instance
  }
}
