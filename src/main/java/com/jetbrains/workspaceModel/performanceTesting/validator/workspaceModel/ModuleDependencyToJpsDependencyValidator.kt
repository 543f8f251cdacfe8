/*
 * Compares a module entity's dependencies with its JPS module's. Both lists are mapped to strings
 * such as "module core" or "library junit", and the string lists are then matched. The base check
 * demands the same order. A subclass may override validateDependencies and reuse the two protected
 * mappers, as the Android validator does to ignore order.
 */
package com.jetbrains.workspaceModel.performanceTesting.validator.workspaceModel

import com.intellij.workspaceModel.storage.bridgeEntities.ModuleDependencyItem
import com.intellij.workspaceModel.storage.bridgeEntities.ModuleEntity
import com.jetbrains.workspaceModel.performanceTesting.validator.softAssert
import io.kotest.matchers.shouldBe
import org.jetbrains.jps.model.module.JpsLibraryDependency
import org.jetbrains.jps.model.module.JpsModule
import org.jetbrains.jps.model.module.JpsModuleDependency

/**
 * Validates the module and library dependencies of a module entity against its JPS module's, in their order.
 */
open class ModuleDependencyToJpsDependencyValidator(val module: ModuleEntity, val jpsModule: JpsModule) {

  open fun validateDependencies() {
    // Lists are compared element by element, so the same dependencies in another order fail here.
    softAssert("Module dependencies validation") { moduleDependencies() shouldBe jpsModuleDependencies() }
  }

  /**
   * A module dependency and a library that share a name still differ, because each string carries
   * its kind as a prefix.
   */
  protected fun moduleDependencies() = module.dependencies.map {
    when (it) {
      is ModuleDependencyItem.ModuleDependency -> "module ${it.moduleName}"
      is ModuleDependencyItem.LibraryDependency -> "library ${it.libraryName}"
    }
  }

  protected fun jpsModuleDependencies() = jpsModule.dependencies.map {
    when (it) {
      is JpsModuleDependency -> "module ${it.moduleName}"
      is JpsLibraryDependency -> "library ${it.libraryName}"
    }
  }
}
