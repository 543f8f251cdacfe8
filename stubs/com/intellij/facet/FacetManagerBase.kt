// Stand-in for the host IDE: a module's facets, made from its facet entities.
package com.intellij.facet

import com.intellij.openapi.module.impl.Module
import com.intellij.workspaceModel.ide.WorkspaceModel
import com.intellij.workspaceModel.storage.bridgeEntities.FacetEntity

class Facet internal constructor(val module: Module, val name: String, val typeId: String)

class FacetManagerBase private constructor(private val module: Module) {
  val allFacets
    get() = WorkspaceModel.getInstance(module.project).entityStorage.current.entities(FacetEntity::class.java)
      .filter { it.module.name == module.name }.map { Facet(module, it.name, it.facetType) }.toList()

  companion object {
    // Each call builds a new manager, whereas the IDE keeps one facet manager service per module.
    fun getInstance(module: Module) = FacetManagerBase(module)
  }
}
