// Stand-in for the host IDE: the legacy module manager over the workspace model.
package com.intellij.openapi.module.impl

import com.intellij.openapi.project.Project
import com.intellij.workspaceModel.ide.WorkspaceModel
import com.intellij.workspaceModel.storage.bridgeEntities.ModuleEntity

abstract class ModuleManagerEx {
  /** The loaded modules. */
  abstract val modules: List<Module>
  abstract val unloadedModuleDescriptions: List<UnloadedModuleDescription>

  /** Unloads the modules named in [moduleNames] and loads every other unloaded module back. */
  abstract fun setUnloadedModules(moduleNames: List<String>)

  abstract fun areModulesLoaded(): Boolean

  companion object {
    fun getInstance(project: Project): ModuleManagerEx = project.moduleManager

    fun getInstanceEx(project: Project) = getInstance(project)
  }
}

class Module internal constructor(val name: String, internal val project: Project) {
  val isLoaded
    get() = WorkspaceModel.getInstance(project).entityStorage.current.entities(ModuleEntity::class.java).any { it.name == name }
}

class UnloadedModuleDescription internal constructor(val name: String)
