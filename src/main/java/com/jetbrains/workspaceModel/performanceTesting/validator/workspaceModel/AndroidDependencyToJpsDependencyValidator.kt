package com.jetbrains.workspaceModel.performanceTesting.validator.workspaceModel

import com.intellij.workspaceModel.storage.bridgeEntities.ModuleEntity
import com.jetbrains.workspaceModel.performanceTesting.validator.softAssert
import io.kotest.matchers.collections.shouldContainExactlyInAnyOrder
import org.jetbrains.jps.model.module.JpsModule

/**
 * Validates the dependencies of an Android module, which the two models may list in different orders.
 */
class AndroidDependencyToJpsDependencyValidator(module: ModuleEntity, jpsModule: JpsModule)
  : ModuleDependencyToJpsDependencyValidator(module, jpsModule) {

  override fun validateDependencies() {
    softAssert("Android module dependencies validation (in any order)") {
      // Only the order is relaxed; both sides must still list the same module and library labels.
      moduleDependencies() shouldContainExactlyInAnyOrder jpsModuleDependencies()
    }
  }
}
