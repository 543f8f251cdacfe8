package com.jetbrains.workspaceModel.performanceTesting.cache

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.getProjectDataPath
import com.intellij.workspaceModel.storage.WorkspaceEntityStorageBuilder
import com.intellij.workspaceModel.storage.impl.EntityStorageSerializer
import java.nio.file.Path

/**
 * The file the host writes the project's workspace model cache to.
 */
fun getProjectCachePath(project: Project): Path = project.getProjectDataPath("workspace-model").resolve("cache.data")

/**
 * Reads workspace model caches of [project] through the host's serializer.
 */
class WorkspaceStorageSerializerFacade(private val project: Project) {
  companion object {
    private val LOG = Logger.getInstance(WorkspaceStorageSerializerFacade::class.java)
  }

  // The project only names the log line; the cache is read from cachePath alone, so any cache file
  // can be read, not just this project's.
  fun deserialize(cachePath: Path): WorkspaceEntityStorageBuilder {
    LOG.info("Reading the workspace model cache of project '${project.name}' from $cachePath")
    return EntityStorageSerializer.deserializeCache(cachePath)
  }
}
