package com.jetbrains.workspaceModel.performanceTesting.validator.legacyBridge

import com.intellij.facet.Facet
import com.intellij.workspaceModel.storage.bridgeEntities.FacetEntity
import com.jetbrains.workspaceModel.performanceTesting.validator.softAssert
import io.kotest.matchers.shouldBe

/**
 * Validates a facet entity against the facet that the facet manager made of it.
 */
class FacetEntityToFacetValidator(val facetEntity: FacetEntity, val facet: Facet) {
  /**
   * All three mismatches are reported together. A facet is matched by name, type id and owning
   * module name only.
   */
  fun validate() = softAssert("Validation of facet entity '${facetEntity.name}' ~ facet '${facet.name}'") {
    facetEntity.name shouldBe facet.name
    facetEntity.facetType shouldBe facet.typeId
    facetEntity.module.name shouldBe facet.module.name
  }
}
