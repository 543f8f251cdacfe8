// Stand-in for the host IDE: the workspace model entities of modules, libraries, facets and artifacts.
package com.intellij.workspaceModel.storage.bridgeEntities

import com.intellij.workspaceModel.storage.VirtualFileUrl
import com.intellij.workspaceModel.storage.WorkspaceEntity
import com.intellij.workspaceModel.storage.WorkspaceEntityStorage
import java.io.Serializable

/**
 * The entities here are plain classes with back-links set in init, whereas the IDE's entities are
 * generated types created through the storage.
 */
class ModuleEntity(
  val name: String,
  val type: String,
  val dependencies: List<ModuleDependencyItem>,
  val contentRoots: List<ContentRootEntity>
) : WorkspaceEntity {
  init {
    contentRoots.forEach { it.module = this }
  }

  val sourceRoots get() = contentRoots.flatMap { it.sourceRoots }

  // Not read from the module files by this stand-in.
  val customImlData: String? get() = null
  val groupPath: List<String>? get() = null
  val javaSettings: String? get() = null
}

sealed class ModuleDependencyItem : Serializable {
  data class ModuleDependency(val moduleName: String) : ModuleDependencyItem()
  data class LibraryDependency(val libraryName: String) : ModuleDependencyItem()
}

class ContentRootEntity(val url: VirtualFileUrl, val sourceRoots: List<SourceRootEntity>) : WorkspaceEntity {
  init {
    sourceRoots.forEach { it.contentRoot = this }
  }

  lateinit var module: ModuleEntity
    internal set
}

class SourceRootEntity(val url: VirtualFileUrl, val isTestSource: Boolean) : WorkspaceEntity {
  lateinit var contentRoot: ContentRootEntity
    internal set
}

/**
 * There is no configuration here, unlike the IDE's facet entity, which also holds the facet's
 * settings.
 */
class FacetEntity(val name: String, val facetType: String, val module: ModuleEntity) : WorkspaceEntity

sealed class LibraryTableId : Serializable {
  object ProjectLibraryTableId : LibraryTableId()
  data class ModuleLibraryTableId(val moduleName: String) : LibraryTableId()
}

/**
 * A library has only a name and a table here, while the IDE's library entity also holds its roots.
 */
class LibraryEntity(val name: String, val tableId: LibraryTableId) : WorkspaceEntity

class ArtifactEntity(
  val name: String,
  val artifactType: String,
  val includeInProjectBuild: Boolean,
  val outputUrl: VirtualFileUrl?,
  val rootElement: ArchivePackagingElementEntity?
) : WorkspaceEntity

class ArchivePackagingElementEntity(val fileName: String) : WorkspaceEntity

fun WorkspaceEntityStorage.getProjectLibraries() =
  entities(LibraryEntity::class.java).filter { it.tableId is LibraryTableId.ProjectLibraryTableId }

fun ModuleEntity.getModuleLibraries(storage: WorkspaceEntityStorage) =
  storage.entities(LibraryEntity::class.java).filter { (it.tableId as? LibraryTableId.ModuleLibraryTableId)?.moduleName == name }

internal fun WorkspaceEntity.belongsTo(module: ModuleEntity) = when (this) {
  is ContentRootEntity -> this.module == module
  is SourceRootEntity -> contentRoot.module == module
  is FacetEntity -> this.module == module
  is LibraryEntity -> (tableId as? LibraryTableId.ModuleLibraryTableId)?.moduleName == module.name
  else -> false
}
