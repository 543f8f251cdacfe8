/*
 * Checks that a workspace-model module entity matches an expected module DTO. validate runs the
 * name and type check, then content roots, then source roots, each in its own labelled softAssert
 * block nested under one outer block. The root checks sort both sides and compare them pair by
 * pair as path strings.
 */
package com.jetbrains.workspaceModel.performanceTesting.validator.workspaceModel

import com.intellij.openapi.diagnostic.Logger
import com.intellij.workspaceModel.ide.toPath
import com.intellij.workspaceModel.storage.bridgeEntities.ModuleEntity
import com.jetbrains.workspaceModel.performanceTesting.command.addModule.ModuleEntityDto
import com.jetbrains.workspaceModel.performanceTesting.validator.softAssert
import io.kotest.matchers.collections.shouldBeSameSizeAs
import io.kotest.matchers.shouldBe

class ModuleEntityToDtoValidator(val actualModule: ModuleEntity, val expectedModuleDto: ModuleEntityDto) {

  companion object {
    private val LOG = Logger.getInstance(ModuleEntityToDtoValidator::class.java)
  }

  /**
   * The label names both the entity and the DTO module, so a failure shows which pair was
   * compared.
   */
  fun validate() = softAssert("Validation of module entity '${actualModule.name}' ~ DTO module '${expectedModuleDto.name}'") {
    validateBasicInfo()
    validateContentRoots()
    validateSourceRoots()
  }

  fun validateBasicInfo() = softAssert("Module basic info validation") {
    actualModule.name shouldBe expectedModuleDto.name
    actualModule.type shouldBe expectedModuleDto.moduleTypeId
  }

  fun validateModuleLibraries() {
    TODO()
  }

  fun validateContentRoots() {
    val entityContentRoots = actualModule.contentRoots.toList()
    val dtoContentRoots = expectedModuleDto.contentDirs
    softAssert("Module content roots validation") {
      entityContentRoots.shouldBeSameSizeAs(dtoContentRoots)

      // Both sides are sorted before pairing, so the result does not depend on the order in which
      // roots were stored or listed.
      val sortedEntityContentRoots = entityContentRoots.sortedBy { it.url.toPath() }
      val sortedDtoContentRoots = dtoContentRoots.sortedBy { it }

      (0 until minOf(sortedEntityContentRoots.size, sortedDtoContentRoots.size)).forEach {
        // Indices stop at the smaller size, so when the sizes differ nothing is read out of range.
        // For example, with 3 entity roots and 2 DTO dirs, only the first two pairs are compared.
        val actualContentRoot = sortedEntityContentRoots[it].url.toPath()
        val expectedContentRoot = sortedDtoContentRoots[it]
        // The entity URL becomes a Path and then a string, so DTO dirs must be plain filesystem
        // path strings.
        actualContentRoot.toString() shouldBe expectedContentRoot
      }
    }
  }

  fun validateSourceRoots() {
    val entitySourceRoots = actualModule.sourceRoots.toList()
    val dtoSourceRoots = expectedModuleDto.sourceDirs
    softAssert("Module source roots validation") {
      entitySourceRoots.shouldBeSameSizeAs(dtoSourceRoots)

      // Source roots are sorted by their raw URL string and turned into path strings only when
      // compared.
      val sortedEntitySourceRoots = entitySourceRoots.sortedBy { it.url.url }
      val sortedDtoSourceRoots = dtoSourceRoots.sortedBy { it }

      (0 until minOf(sortedEntitySourceRoots.size, sortedDtoSourceRoots.size)).forEach {
        val actualSrcRoot = sortedEntitySourceRoots[it]
        val expectedSrcRoot = sortedDtoSourceRoots[it]
        actualSrcRoot.url.toPath().toString() shouldBe expectedSrcRoot
      }
    }
  }

  fun validateSdk() {
    softAssert("Module SDK validation") {
      TODO()
    }
  }

  fun validateCustomImlData() {
    actualModule.customImlData
    softAssert("Module custom IML data validation") {
      TODO()
    }
  }

  fun validateSettings() {
    actualModule.groupPath
    actualModule.javaSettings
    TODO("Additional module fields validation isn't implemented yet")
  }
}
