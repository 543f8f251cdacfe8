// Stand-in for the host IDE: a project's workspace model, its change topic and its cache file.
package com.intellij.workspaceModel.ide

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.getProjectDataPath
import com.intellij.util.messages.MessageBusConnection
import com.intellij.util.messages.Topic
import com.intellij.workspaceModel.storage.VersionedEntityStorage
import com.intellij.workspaceModel.storage.VersionedStorageChange
import com.intellij.workspaceModel.storage.VirtualFileUrl
import com.intellij.workspaceModel.storage.WorkspaceEntity
import com.intellij.workspaceModel.storage.WorkspaceEntityStorageBuilder
import com.intellij.workspaceModel.storage.impl.EntityStorageSerializer
import java.nio.file.Path

class WorkspaceModel internal constructor(private val project: Project) {
  val entityStorage = VersionedEntityStorage(WorkspaceEntityStorageBuilder(mutableListOf()).toStorage())

  /** Applies [updater] to a copy of the current storage, swaps it in, writes the cache file and tells the listeners. */
  @Synchronized
  fun updateProjectModel(updater: (WorkspaceEntityStorageBuilder) -> Unit) {
    val builder = WorkspaceEntityStorageBuilder(entityStorage.current.entities(WorkspaceEntity::class.java).toMutableList())
    updater(builder)
    entityStorage.current = builder.toStorage()
    // The cache is written on every update here, whereas the IDE saves its cache later, in the
    // background.
    EntityStorageSerializer.serializeCache(project.getProjectDataPath("workspace-model").resolve("cache.data"), entityStorage.current)
    // The event carries no changes here, unlike the IDE's, which tells listeners which entities
    // were added, removed or replaced.
    project.messageBus.publish(WorkspaceModelTopics.CHANGED) { it.changed(VersionedStorageChange()) }
  }

  companion object {
    fun getInstance(project: Project) = project.workspaceModel
  }
}

interface WorkspaceModelChangeListener {
  fun changed(event: VersionedStorageChange)
}

class WorkspaceModelTopics private constructor() {
  fun subscribeImmediately(connection: MessageBusConnection, listener: WorkspaceModelChangeListener) =
    connection.subscribe(CHANGED, listener)

  companion object {
    internal val CHANGED = Topic<WorkspaceModelChangeListener>("workspace model changed")
    private val instance = WorkspaceModelTopics()

    fun getInstance(project: Project) = instance
  }
}

fun VirtualFileUrl.toPath(): Path = Path.of(presentableUrl)

fun Path.toVirtualFileUrl() = VirtualFileUrl("file://${toAbsolutePath().normalize()}")
