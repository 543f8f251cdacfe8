// Stand-in for the host IDE: the module manager; an unloaded module leaves the storage and comes back when loaded.
package com.intellij.workspaceModel.ide.impl.legacyBridge.module

import com.intellij.openapi.module.impl.Module
import com.intellij.openapi.module.impl.ModuleManagerEx
import com.intellij.openapi.module.impl.UnloadedModuleDescription
import com.intellij.openapi.project.Project
import com.intellij.workspaceModel.ide.WorkspaceModel
import com.intellij.workspaceModel.storage.WorkspaceEntity
import com.intellij.workspaceModel.storage.bridgeEntities.FacetEntity
import com.intellij.workspaceModel.storage.bridgeEntities.ModuleEntity
import com.intellij.workspaceModel.storage.bridgeEntities.getModuleLibraries
import java.util.concurrent.ConcurrentHashMap

class ModuleManagerBridgeImpl internal constructor(private val project: Project) : ModuleManagerEx() {
  /** The entities of each unloaded module: the module, its facets and its module libraries. */
  private val unloaded = ConcurrentHashMap<String, List<WorkspaceEntity>>()

  override val modules
    get() = WorkspaceModel.getInstance(project).entityStorage.current.entities(ModuleEntity::class.java).map { Module(it.name, project) }.toList()

  override val unloadedModuleDescriptions get() = unloaded.keys.map(::UnloadedModuleDescription)

  override fun setUnloadedModules(moduleNames: List<String>) = WorkspaceModel.getInstance(project).updateProjectModel { builder ->
    unloaded.keys.filter { it !in moduleNames }.forEach { name -> unloaded.remove(name)!!.forEach(builder::addEntity) }
    builder.entities(ModuleEntity::class.java).filter { it.name in moduleNames }.toList().forEach { module ->
      unloaded[module.name] = listOf(module) + builder.entities(FacetEntity::class.java).filter { it.module == module } +
                              module.getModuleLibraries(builder)
      builder.removeEntity(module)
    }
  }

  /** Modules load together with the project, so they are loaded once it is open. */
  override fun areModulesLoaded() = true

  companion object {
    fun getInstance(project: Project) = project.moduleManager
  }
}
