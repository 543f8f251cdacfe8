// Stand-in for the host IDE: the workspace model's entity storage, in memory.
package com.intellij.workspaceModel.storage

import com.intellij.workspaceModel.storage.bridgeEntities.ModuleEntity
import com.intellij.workspaceModel.storage.bridgeEntities.belongsTo
import java.io.Serializable

interface WorkspaceEntity : Serializable

/** An immutable snapshot of the workspace model. */
interface WorkspaceEntityStorage {
  fun <E : WorkspaceEntity> entities(entityClass: Class<E>): Sequence<E>
}

private class EntityList(private val entities: List<WorkspaceEntity>) : WorkspaceEntityStorage {
  override fun <E : WorkspaceEntity> entities(entityClass: Class<E>) = entities.asSequence().filterIsInstance(entityClass)
}

class WorkspaceEntityStorageBuilder internal constructor(private val entities: MutableList<WorkspaceEntity>)
  : WorkspaceEntityStorage by EntityList(entities) {

  /** Adds the entity; a module comes with its content and source roots. */
  fun addEntity(entity: WorkspaceEntity) {
    entities += entity
    if (entity is ModuleEntity) {
      entities += entity.contentRoots
      entities += entity.sourceRoots
    }
  }

  /** Removes the entity; a module takes its content roots, source roots, facets and module libraries with it. */
  fun removeEntity(entity: WorkspaceEntity) {
    entities -= entity
    if (entity is ModuleEntity) entities.removeAll { it.belongsTo(entity) }
  }

  fun toStorage(): WorkspaceEntityStorage = EntityList(entities.toList())
}

class VersionedEntityStorage internal constructor(current: WorkspaceEntityStorage) {
  @Volatile
  var current = current
    internal set
}

class VersionedStorageChange internal constructor()

data class VirtualFileUrl(val url: String) : Serializable {
  val presentableUrl get() = url.removePrefix("file://")

  fun append(relativePath: String) = VirtualFileUrl("$url/$relativePath")
}
