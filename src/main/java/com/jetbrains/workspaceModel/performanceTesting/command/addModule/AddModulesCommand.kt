/*
 * Adds modules from a JSON payload to the workspace model. getModulesDto reads the payload and
 * makes every folder absolute against the project base path. _execute then turns each DTO into a
 * module entity with one content root per content folder, and each content root holds the source
 * folders that lie under it. All modules are added in one model update, and the returned promise
 * is already resolved.
 */
package com.jetbrains.workspaceModel.performanceTesting.command.addModule

import com.intellij.openapi.ui.playback.PlaybackContext
import com.intellij.openapi.ui.playback.commands.AbstractCommand
import com.intellij.project.stateStore
import com.intellij.workspaceModel.ide.WorkspaceModel
import com.intellij.workspaceModel.ide.toVirtualFileUrl
import com.intellij.workspaceModel.storage.bridgeEntities.ContentRootEntity
import com.intellij.workspaceModel.storage.bridgeEntities.ModuleEntity
import com.intellij.workspaceModel.storage.bridgeEntities.SourceRootEntity
import com.jetbrains.workspaceModel.performanceTesting.executor.TestExecutorParameters
import java.nio.file.Path
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises

/**
 * Adds the modules that the text describes as a JSON array of [ModuleEntityDto], with folders relative to the project
 * folder. Each source folder goes to the content folder that holds it.
 */
class AddModulesCommand(text: String, line: Int) : AbstractCommand(text, line) {
  /**
   * The modules to add, with absolute folders.
   */
  fun getModulesDto(context: PlaybackContext): List<ModuleEntityDto> {
    val projectDir = context.project.stateStore.projectBasePath
    // Each folder is resolved against the project folder and normalized, so with project /p the
    // entry "b/../c" becomes /p/c. An entry that is already absolute comes back from resolve
    // unchanged.
    val absolute = { dirs: List<String> -> dirs.map { projectDir.resolve(it).normalize().toString() } }
    return TestExecutorParameters(text).deserializePayloadFromJson<List<ModuleEntityDto>>().map {
      it.copy(contentDirs = absolute(it.contentDirs), sourceDirs = absolute(it.sourceDirs))
    }
  }

  override fun _execute(context: PlaybackContext): Promise<Any?> {
    // The prefix check runs per content folder. A source folder under none is dropped, and one
    // under two nested content folders is added to both. startsWith compares whole path elements,
    // so /p/b2 does not count as under /p/b.
    val modules = getModulesDto(context).map { dto ->
      ModuleEntity(dto.name, dto.moduleTypeId, emptyList(), dto.contentDirs.map(Path::of).map { contentDir ->
        ContentRootEntity(contentDir.toVirtualFileUrl(), dto.sourceDirs.map(Path::of).filter { it.startsWith(contentDir) }
          .map { SourceRootEntity(it.toVirtualFileUrl(), false) })
      })
    }
    WorkspaceModel.getInstance(context.project).updateProjectModel { builder -> modules.forEach(builder::addEntity) }
    return Promises.resolvedPromise(null)
  }
}
