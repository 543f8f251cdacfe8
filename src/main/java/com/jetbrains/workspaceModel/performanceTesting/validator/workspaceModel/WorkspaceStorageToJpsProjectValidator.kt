/*
 * Checks a workspace storage against a JPS project in four soft steps, so one run reports every
 * mismatch. The steps are: counts against the expected info for the running OS, module names and
 * then each module pair, project library names, and artifact names with each artifact pair.
 * Entities are paired by name.
 */
package com.jetbrains.workspaceModel.performanceTesting.validator.workspaceModel

import com.intellij.workspaceModel.storage.WorkspaceEntityStorage
import com.intellij.workspaceModel.storage.bridgeEntities.getProjectLibraries
import com.jetbrains.workspaceModel.performanceTesting.extension.entitiesSummary
import com.jetbrains.workspaceModel.performanceTesting.extension.getArtifacts
import com.jetbrains.workspaceModel.performanceTesting.extension.modules
import com.jetbrains.workspaceModel.performanceTesting.validator.ValidationExpectedInfo
import com.jetbrains.workspaceModel.performanceTesting.validator.getOsDependentValidationInfo
import com.jetbrains.workspaceModel.performanceTesting.validator.softAssert
import io.kotest.assertions.withClue
import io.kotest.matchers.booleans.shouldBeTrue
import io.kotest.matchers.shouldBe
import org.jetbrains.jps.model.JpsProject

/**
 * Validates the workspace storage against the project model that JPS loaded: the expected counts for the current OS,
 * then the modules, project libraries and artifacts, each matched by name.
 */
class WorkspaceStorageToJpsProjectValidator(
  val storage: WorkspaceEntityStorage,
  val jpsProject: JpsProject,
  private vararg val expectedInfo: ValidationExpectedInfo
) {

  fun validate() {
    // Picks the given info for the running OS, falling back to the Unknown one. If none fits, it
    // throws before any check runs.
    val finalExpectedInfo = getOsDependentValidationInfo(*expectedInfo)
    softAssert("Validation of workspace storage ~ Jps project") {
      validateEntitiesSummary(finalExpectedInfo)
      validateModules(finalExpectedInfo)
      validateProjectLibraries()
      validateArtifacts()
    }
  }

  fun validateEntitiesSummary(expectedInfo: ValidationExpectedInfo) {
    val summary = storage.entitiesSummary
    withClue("Entities summary: expected $expectedInfo, actual $summary") {
      // Only the counts set in the expected info are compared. So modulesCount = 2 fails against a
      // storage with one module, while every unset count is ignored.
      expectedInfo.equalsSkipNullFields(summary).shouldBeTrue()
    }
  }

  fun validateModules(expectedInfo: ValidationExpectedInfo) {
    val modules = storage.modules.toList()
    softAssert("Modules validation") {
      modules.map { it.name }.sorted() shouldBe jpsProject.modules.map { it.name }.sorted()
      // A module missing on either side is reported by the names check above.
      for (module in modules) {
        // singleOrNull also gives null when two JPS modules share a name. Such a module is
        // skipped, and the duplicate then shows only in the sorted name lists.
        val jpsModule = jpsProject.modules.singleOrNull { it.name == module.name } ?: continue
        ModuleEntityToJpsModuleValidator(module, jpsModule, expectedInfo).validate()
      }
    }
  }

  fun validateProjectLibraries() = softAssert("Project libraries validation") {
    // Sorting makes the check ignore order but keeps duplicates, so a library name listed twice
    // must be listed twice on both sides.
    storage.getProjectLibraries().map { it.name }.sorted().toList() shouldBe jpsProject.libraries.map { it.name }.sorted()
  }

  fun validateArtifacts() {
    val artifacts = storage.getArtifacts().toList()
    softAssert("Artifacts validation") {
      artifacts.map { it.name }.sorted() shouldBe jpsProject.artifacts.map { it.name }.sorted()
      for (artifact in artifacts) {
        // Pairing works as for modules: an artifact missing or duplicated on the JPS side is
        // skipped here and shows in the name check.
        val jpsArtifact = jpsProject.artifacts.singleOrNull { it.name == artifact.name } ?: continue
        ArtifactEntityToJpsArtifactValidator(artifact, jpsArtifact).validate()
      }
    }
  }
}
