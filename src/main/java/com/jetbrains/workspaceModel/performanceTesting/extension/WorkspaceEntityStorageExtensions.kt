/*
 * Shorthand readers over a workspace entity storage: each reads the entities of one class.
 * getEntitiesSummary counts seven kinds into a ValidationExpectedInfo that the validators compare
 * with expected counts. The properties only call the matching get functions.
 */
package com.jetbrains.workspaceModel.performanceTesting.extension

import com.intellij.workspaceModel.storage.WorkspaceEntityStorage
import com.intellij.workspaceModel.storage.bridgeEntities.ArtifactEntity
import com.intellij.workspaceModel.storage.bridgeEntities.ContentRootEntity
import com.intellij.workspaceModel.storage.bridgeEntities.FacetEntity
import com.intellij.workspaceModel.storage.bridgeEntities.LibraryEntity
import com.intellij.workspaceModel.storage.bridgeEntities.ModuleEntity
import com.intellij.workspaceModel.storage.bridgeEntities.SourceRootEntity
import com.intellij.workspaceModel.storage.bridgeEntities.getProjectLibraries
import com.jetbrains.workspaceModel.performanceTesting.validator.ValidationExpectedInfo

fun WorkspaceEntityStorage.getModules() = entities(ModuleEntity::class.java)

/**
 * On the JVM, this getter would otherwise compile to getModules(WorkspaceEntityStorage), the same
 * signature as the function above. The JvmName keeps the two apart.
 */
@get:JvmName("modules")
val WorkspaceEntityStorage.modules get() = getModules()

fun WorkspaceEntityStorage.getFacets() = entities(FacetEntity::class.java)

/**
 * Renamed for the same clash as modules, here with getFacets.
 */
@get:JvmName("facets")
val WorkspaceEntityStorage.facets get() = getFacets()

fun WorkspaceEntityStorage.getArtifacts() = entities(ArtifactEntity::class.java)

val WorkspaceEntityStorage.contentRoots get() = entities(ContentRootEntity::class.java)

val WorkspaceEntityStorage.sourceRoots get() = entities(SourceRootEntity::class.java)

/**
 * The storage's entity counts, all seven filled, for the OS-independent [ValidationExpectedInfo].
 */
fun WorkspaceEntityStorage.getEntitiesSummary() = ValidationExpectedInfo(
  modulesCount = modules.count(),
  artifactsCount = getArtifacts().count(),
  facetsCount = facets.count(),
  projectLibrariesCount = getProjectLibraries().count(),
  allLibrariesCount = entities(LibraryEntity::class.java).count(),
  contentRootsCount = contentRoots.count(),
  sourceRootsCount = sourceRoots.count()
)

/**
 * Renamed so the getter does not clash with getEntitiesSummary on the JVM.
 */
@get:JvmName("entitiesSummary")
val WorkspaceEntityStorage.entitiesSummary get() = getEntitiesSummary()
