// Stand-in for the host IDE: the workspace model cache serializer, written over Java serialization.
package com.intellij.workspaceModel.storage.impl

import com.intellij.workspaceModel.storage.WorkspaceEntity
import com.intellij.workspaceModel.storage.WorkspaceEntityStorage
import com.intellij.workspaceModel.storage.WorkspaceEntityStorageBuilder
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.nio.file.Files
import java.nio.file.Path

/**
 * Everything is written with Java serialization of a plain entity list, unlike the platform, whose
 * cache uses its own binary format.
 */
object EntityStorageSerializer {
  fun serializeCache(file: Path, storage: WorkspaceEntityStorage) {
    Files.createDirectories(file.parent)
    ObjectOutputStream(Files.newOutputStream(file)).use { it.writeObject(ArrayList(storage.entities(WorkspaceEntity::class.java).toList())) }
  }

  @Suppress("UNCHECKED_CAST")
  fun deserializeCache(file: Path) =
    ObjectInputStream(Files.newInputStream(file)).use { WorkspaceEntityStorageBuilder(it.readObject() as MutableList<WorkspaceEntity>) }
}
