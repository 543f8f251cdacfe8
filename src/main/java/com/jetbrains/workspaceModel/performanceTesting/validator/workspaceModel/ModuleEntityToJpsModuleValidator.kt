/*
 * Checks that a workspace-model module entity matches its JPS counterpart by running Kotest
 * matchers inside labelled softAssert blocks. validate runs the basic-info, dependency,
 * content-root and source-root checks in that order under one outer label naming both modules. It
 * picks the Android or the general dependency validator from expectedInfo.isAndroidProject. Each
 * root check sorts both sides by URL string and then compares them index by index, so the order of
 * roots in either model does not affect the result.
 */
package com.jetbrains.workspaceModel.performanceTesting.validator.workspaceModel

import com.intellij.openapi.diagnostic.Logger
import com.intellij.workspaceModel.storage.bridgeEntities.ModuleEntity
import com.jetbrains.workspaceModel.performanceTesting.validator.ValidationExpectedInfo
import com.jetbrains.workspaceModel.performanceTesting.validator.softAssert
import io.kotest.matchers.shouldBe
import io.kotest.matchers.collections.shouldBeSameSizeAs
import io.kotest.matchers.types.shouldBeTypeOf
import org.jetbrains.jps.model.java.JpsJavaModuleType
import org.jetbrains.jps.model.module.JpsModule

class ModuleEntityToJpsModuleValidator(val moduleEntity: ModuleEntity,
                                       val jpsModule: JpsModule,
                                       val expectedInfo: ValidationExpectedInfo) {
  companion object {
    private val LOG = Logger.getInstance(ModuleEntityToJpsModuleValidator::class.java)
  }

  fun validate() {

    // The outer label carries both module names, so failures from every nested check are grouped
    // under the pair being compared.
    softAssert("Validation of workspace module '${moduleEntity.name}' ~ Jps module '${jpsModule.name}'") {
      validateBasicInfo()

      if (expectedInfo.isAndroidProject) {
        AndroidDependencyToJpsDependencyValidator(module = moduleEntity, jpsModule = jpsModule).validateDependencies()
      }
      else {
        ModuleDependencyToJpsDependencyValidator(module = moduleEntity, jpsModule = jpsModule).validateDependencies()
      }

      validateContentRoots()

      validateSourceRoots()
    }
  }

  fun validateBasicInfo() {
    softAssert("Module basic info validation") {
      moduleEntity.name shouldBe jpsModule.name
      // The entity stores its type as a string, and "JAVA_MODULE" must map to a JPS module whose
      // type is JpsJavaModuleType.
      when (moduleEntity.type) {
        "JAVA_MODULE" -> jpsModule.moduleType.shouldBeTypeOf<JpsJavaModuleType>()
        else -> TODO("Module comparison isn't implemented yet for module type ${moduleEntity.type} " +
                           "(e.g module name ${moduleEntity.name}")
      }
    }
  }

  fun validateModuleLibraries() {
    TODO()
  }

  fun validateContentRoots() {
    // The entity's content roots are copied into a list so they can be sized and sorted like the
    // JPS URL list.
    val moduleContentRoots = moduleEntity.contentRoots.toList()
    val jpsContentRoots = jpsModule.contentRootsList.urls

    softAssert("Module content roots validation") {
      moduleContentRoots shouldBeSameSizeAs jpsContentRoots

      // Sorting both sides by URL string aligns them; for example, entity roots [b, a] and JPS
      // roots [a, b] both become [a, b] and match pairwise.
      val sortedRoots = moduleContentRoots.sortedBy { it.url.url }
      val sortedJpsRoots = jpsContentRoots.sortedBy { it }

      // Iterates over the indices both lists have; if sizes differ, the soft size check above
      // records the failure.
      for (index in 0 until minOf(sortedRoots.size, sortedJpsRoots.size)) {
        sortedRoots[index].url.url shouldBe sortedJpsRoots[index]
      }
    }
  }

  fun validateSourceRoots() {
    val moduleSourceRoots = moduleEntity.sourceRoots.toList()
    val jpsSourceRoots = jpsModule.sourceRoots

    softAssert("Module source roots validation") {
      moduleSourceRoots shouldBeSameSizeAs jpsSourceRoots

      val sortedSrcRoots = moduleSourceRoots.sortedBy { it.url.url }
      // JPS source roots are sorted by their url property, which is the same kind of string the
      // entity side is sorted by.
      val sortedJpsSrcRoots = jpsSourceRoots.sortedBy { it.url }

      for (index in 0 until minOf(sortedSrcRoots.size, sortedJpsSrcRoots.size)) {
        val moduleSrcRoot = sortedSrcRoots[index]
        val jpsSrcRoot = sortedJpsSrcRoots[index]

        // A pair of source roots matches on the URL string alone.
        moduleSrcRoot.url.url shouldBe jpsSrcRoot.url
      }
    }
  }

  //TODO not implemented methods
  fun validateSdk() {
    softAssert("Module SDK validation") {
      TODO()
    }
  }

  fun validateCustomImlData() {
    moduleEntity.customImlData
    softAssert("Module custom IML data validation") {
      TODO()
    }
  }

  fun validateSettings() {
    moduleEntity.groupPath
    moduleEntity.javaSettings

    TODO("Additional module fields validation isn't implemented yet")
  }
}
