/*
 * Compares the facets recorded in a workspace entity storage with those the project's legacy
 * module and facet managers report. It checks total counts, grouping by module and each matched
 * pair of facets. validate wraps the facet check in a soft assertion and logs how long it took.
 * validateFacets resolves the OS-dependent expected info, groups both sides by module, sorts each
 * module's facets by name and passes each paired facet to FacetEntityToFacetValidator.
 */
package com.jetbrains.workspaceModel.performanceTesting.validator.legacyBridge

import com.intellij.facet.FacetManagerBase
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.impl.ModuleManagerEx
import com.intellij.openapi.project.Project
import com.intellij.workspaceModel.ide.impl.legacyBridge.module.ModuleManagerBridgeImpl
import com.intellij.workspaceModel.storage.WorkspaceEntityStorage
import com.intellij.workspaceModel.storage.bridgeEntities.getProjectLibraries
import com.jetbrains.workspaceModel.performanceTesting.extension.getArtifacts
import com.jetbrains.workspaceModel.performanceTesting.extension.getFacets
import com.jetbrains.workspaceModel.performanceTesting.extension.getModules
import com.jetbrains.workspaceModel.performanceTesting.validator.ValidationExpectedInfo
import com.jetbrains.workspaceModel.performanceTesting.validator.getOsDependentValidationInfo
import com.jetbrains.workspaceModel.performanceTesting.validator.softAssert
import io.kotest.matchers.collections.shouldBeSameSizeAs
import io.kotest.matchers.collections.shouldHaveSize
import kotlin.time.milliseconds

/**
 * expectedInfo defaults to a single default ValidationExpectedInfo and serves as the default
 * vararg for every validate method.
 */
class WorkspaceStorageToEntityBridgeValidator(
  val storage: WorkspaceEntityStorage,
  val project: Project,
  private vararg val expectedInfo: ValidationExpectedInfo = arrayOf(ValidationExpectedInfo())
) {

  companion object {
    private val LOG = Logger.getInstance(WorkspaceStorageToEntityBridgeValidator::class.java)
  }

  /**
   * Runs only the facet check, inside a soft assertion labelled with the project name; the finally
   * block logs the elapsed time even when an assertion throws.
   */
  fun validate() {
    val start = System.currentTimeMillis()
    try {
      softAssert("Entity bridges validation for project '${project.name}'") {
        validateFacets()
      }
    } finally {
      LOG.info("Validation of entity bridges took: ${(System.currentTimeMillis() - start).milliseconds} ")
    }
  }

  fun validateModules(vararg expectedInfo: ValidationExpectedInfo = this.expectedInfo) {
    ModuleManagerBridgeImpl.getInstance(project)
    val modules = storage.getModules().toList()
    TODO()
  }

  fun validateGlobalProjectLibraries(vararg expectedInfo: ValidationExpectedInfo = this.expectedInfo) {
    val libraries = storage.getProjectLibraries().toList()
    TODO()
  }

  fun validateArtifacts(vararg expectedInfo: ValidationExpectedInfo = this.expectedInfo) {
    val artifacts = storage.getArtifacts().toList()
    TODO()
  }

  @Suppress("DialogTitleCapitalization")
  fun validateFacets(vararg expectedInfo: ValidationExpectedInfo = this.expectedInfo) {
    // Merges the supplied infos into one for the current OS; a null facetsCount means there is no
    // expected figure, so the check is skipped rather than failed.
    val finalExpectedInfo = getOsDependentValidationInfo(*expectedInfo)
    val countInWorkspaceStorage = finalExpectedInfo.facetsCount

    if (countInWorkspaceStorage == null) {
      LOG.warn("Facets count expected info is null. Skipping facet validation")
      return
    }

    val storageFacets = storage.getFacets().toList()
    // Legacy facets are gathered from every module's FacetManagerBase, so both sides cover the
    // whole project.
    val legacyModules = ModuleManagerEx.getInstanceEx(project).modules
    val legacyFacets = legacyModules.flatMap { FacetManagerBase.getInstance(it).allFacets.toList() }

    val groupedByModuleFacetsInStorage = storageFacets.groupBy { it.module }
    val groupedByModuleLegacyFacets = legacyFacets.groupBy { it.module }

    // The message lists both sides module by module, so a failure shows where they differ.
    softAssert("""
        Facets validation (entity bridge):
        Workspace storage (grouped by module): ${groupedByModuleFacetsInStorage.map { "Module: ${it.key.name} | Facets: ${it.value.map { it.name }}" }.joinToString(System.lineSeparator())}
        VS
        FacetManager (grouped by module): ${groupedByModuleLegacyFacets.map { "Module: ${it.key.name} | Facets: ${it.value.map { it.name }}" }.joinToString(System.lineSeparator())}
      """.trimMargin().trimIndent().trim()) {
      // The storage total must equal the expected count and the legacy total, and both sides must
      // cover the same number of modules.
      storageFacets shouldHaveSize countInWorkspaceStorage
      storageFacets shouldBeSameSizeAs legacyFacets
      groupedByModuleFacetsInStorage.entries shouldBeSameSizeAs groupedByModuleLegacyFacets.entries

      for ((module, facetsInWorkspaceStorage) in groupedByModuleFacetsInStorage) {
        // Modules are matched by name, since storage entities and legacy modules are different
        // objects; single throws if no legacy module, or more than one, has that name.
        val facetsInFacetManager = groupedByModuleLegacyFacets.entries.single { it.key.name == module.name }.value

        facetsInWorkspaceStorage shouldBeSameSizeAs facetsInFacetManager

        // Sorting by name pairs facets by position for zip, which stops at the shorter list. For
        // example, storage [web, spring] and manager [spring, web] both become [spring, web].
        val sortedFacetsInWorkspaceStorage = facetsInWorkspaceStorage.sortedBy { it.name }
        val sortedFacetsInFacetManager = facetsInFacetManager.sortedBy { it.name }

        for ((facetInWorkspaceStorage, facetInFacetManager) in sortedFacetsInWorkspaceStorage.zip(sortedFacetsInFacetManager)) {
          FacetEntityToFacetValidator(facetInWorkspaceStorage, facetInFacetManager).validate()
        }
      }
    }
  }
}
