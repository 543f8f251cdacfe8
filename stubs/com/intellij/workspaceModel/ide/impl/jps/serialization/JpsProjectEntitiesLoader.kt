// Stand-in for the host IDE: turns the JPS model of a project's files into workspace model entities.
package com.intellij.workspaceModel.ide.impl.jps.serialization

import com.intellij.workspaceModel.storage.VirtualFileUrl
import com.intellij.workspaceModel.storage.WorkspaceEntity
import com.intellij.workspaceModel.storage.bridgeEntities.ArchivePackagingElementEntity
import com.intellij.workspaceModel.storage.bridgeEntities.ArtifactEntity
import com.intellij.workspaceModel.storage.bridgeEntities.ContentRootEntity
import com.intellij.workspaceModel.storage.bridgeEntities.FacetEntity
import com.intellij.workspaceModel.storage.bridgeEntities.LibraryEntity
import com.intellij.workspaceModel.storage.bridgeEntities.LibraryTableId
import com.intellij.workspaceModel.storage.bridgeEntities.ModuleDependencyItem
import com.intellij.workspaceModel.storage.bridgeEntities.ModuleEntity
import com.intellij.workspaceModel.storage.bridgeEntities.SourceRootEntity
import org.jetbrains.jps.model.JpsProject
import org.jetbrains.jps.model.module.JpsLibraryDependency
import org.jetbrains.jps.model.module.JpsModule
import org.jetbrains.jps.model.module.JpsModuleDependency

/**
 * Libraries become entities with only a name and a table, with none of the roots the IDE's loader
 * reads into them.
 */
fun JpsProject.toEntities(): List<WorkspaceEntity> =
  libraries.map { LibraryEntity(it.name, LibraryTableId.ProjectLibraryTableId) } +
  modules.flatMap { it.toEntities() } +
  artifacts.map {
    ArtifactEntity(it.name, it.artifactType.id, it.isBuildOnMake, it.outputPath?.let { path -> VirtualFileUrl("file://$path") },
                   it.archiveName?.let(::ArchivePackagingElementEntity))
  }

private fun JpsModule.toEntities(): List<WorkspaceEntity> {
  val dependencies = dependencies.map {
    when (it) {
      is JpsModuleDependency -> ModuleDependencyItem.ModuleDependency(it.moduleName)
      is JpsLibraryDependency -> ModuleDependencyItem.LibraryDependency(it.libraryName)
    }
  }
  // A source root belongs to the content root that holds its folder.
  val contentRoots = contentRootsList.urls.map { url ->
    ContentRootEntity(VirtualFileUrl(url), sourceRoots.filter { it.url == url || it.url.startsWith("$url/") }
      .map { SourceRootEntity(VirtualFileUrl(it.url), it.isTests) })
  }
  val module = ModuleEntity(name, moduleType.typeId, dependencies, contentRoots)
  // Facets keep only their name and type here, without the configuration the IDE's loader reads
  // from the module file.
  return listOf(module) + facets.map { FacetEntity(it.name, it.type, module) } +
         libraries.map { LibraryEntity(it.name, LibraryTableId.ModuleLibraryTableId(name)) }
}
