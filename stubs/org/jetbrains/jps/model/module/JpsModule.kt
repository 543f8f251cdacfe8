// Stand-in for the host IDE: a JPS module with its roots, dependencies, module libraries and facets.
package org.jetbrains.jps.model.module

import org.jetbrains.jps.model.library.JpsLibrary

class JpsModule(
  val name: String,
  val moduleType: JpsModuleType,
  val contentRootsList: JpsUrlList,
  val sourceRoots: List<JpsModuleSourceRoot>,
  val dependencies: List<JpsDependencyElement>,
  val libraries: List<JpsLibrary>,
  val facets: List<JpsFacet>
)

open class JpsModuleType(val typeId: String)

class JpsUrlList(val urls: List<String>)

class JpsModuleSourceRoot(val url: String, val isTests: Boolean)

sealed class JpsDependencyElement

class JpsModuleDependency(val moduleName: String) : JpsDependencyElement()

class JpsLibraryDependency(val libraryName: String) : JpsDependencyElement()

class JpsFacet(val name: String, val type: String)
