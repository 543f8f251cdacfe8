// Stand-in for the host IDE: the save of a project's settings, the one writer of its files in `.idea`
// (modules.xml, the .iml files, libraries/*.xml, artifacts/*.xml) from the current workspace model.
package com.intellij.configurationStore

import com.intellij.openapi.project.Project
import com.intellij.workspaceModel.ide.WorkspaceModel
import com.intellij.workspaceModel.storage.WorkspaceEntityStorage
import com.intellij.workspaceModel.storage.bridgeEntities.ArtifactEntity
import com.intellij.workspaceModel.storage.bridgeEntities.FacetEntity
import com.intellij.workspaceModel.storage.bridgeEntities.ModuleDependencyItem
import com.intellij.workspaceModel.storage.bridgeEntities.ModuleEntity
import com.intellij.workspaceModel.storage.bridgeEntities.getModuleLibraries
import com.intellij.workspaceModel.storage.bridgeEntities.getProjectLibraries
import java.nio.file.Files
import java.nio.file.Path
import org.jetbrains.jps.model.serialization.PROJECT_DIR
import org.jetbrains.jps.model.serialization.readModulePaths

/** There are no open documents here, so this writes the project files; one save of a project runs at a time. */
fun saveDocumentsAndProjectSettings(project: Project) = synchronized(project) {
  // This rewrites every project file from the model on each call, whereas the IDE writes only the
  // files whose state has changed.
  val storage = WorkspaceModel.getInstance(project).entityStorage.current
  val ideaDir = project.basePath.resolve(".idea")
  val collapse = { url: String -> url.replace(project.basePath.toString(), PROJECT_DIR).xml() }
  val imlFiles = readModulePaths(project.basePath)
  val modules = storage.entities(ModuleEntity::class.java).associateWith { imlFiles[it.name] ?: ideaDir.resolve("modules/${it.name}.iml") }

  write(ideaDir.resolve("modules.xml"), """<project version="4">
    |<component name="ProjectModuleManager"><modules>
    |${modules.values.joinToString("\n") { """<module fileurl="file://${collapse("$it")}" filepath="${collapse("$it")}" />""" }}
    |</modules></component>
    |</project>""".trimMargin())
  modules.forEach { (module, imlFile) -> write(imlFile, moduleXml(module, storage, collapse)) }
  // Each library file holds only the library name, while the IDE also writes the library's roots.
  writeComponents(ideaDir.resolve("libraries"), "libraryTable", storage.getProjectLibraries().map {
    it.name to """<library name="${it.name.xml()}" />"""
  })
  writeComponents(ideaDir.resolve("artifacts"), "ArtifactManager", storage.entities(ArtifactEntity::class.java).map {
    it.name to """<artifact type="${it.artifactType}" build-on-make="${it.includeInProjectBuild}" name="${it.name.xml()}">
      |<output-path>${collapse(it.outputUrl?.presentableUrl.orEmpty())}</output-path>
      |${if (it.rootElement == null) """<root id="root" />""" else """<root id="archive" name="${it.rootElement.fileName.xml()}" />"""}
      |</artifact>""".trimMargin()
  })
}

private fun moduleXml(module: ModuleEntity, storage: WorkspaceEntityStorage, collapse: (String) -> String): String {
  val moduleLibraries = module.getModuleLibraries(storage).map { it.name }.toSet()
  val facets = storage.entities(FacetEntity::class.java).filter { it.module == module }
  val content = module.contentRoots.map { root ->
    """<content url="${collapse(root.url.url)}">""" +
    root.sourceRoots.joinToString("") { """<sourceFolder url="${collapse(it.url.url)}" isTestSource="${it.isTestSource}" />""" } +
    "</content>"
  }
  val orderEntries = module.dependencies.map {
    when (it) {
      is ModuleDependencyItem.ModuleDependency -> """<orderEntry type="module" module-name="${it.moduleName.xml()}" />"""
      is ModuleDependencyItem.LibraryDependency ->
        if (it.libraryName in moduleLibraries) """<orderEntry type="module-library"><library name="${it.libraryName.xml()}" /></orderEntry>"""
        else """<orderEntry type="library" name="${it.libraryName.xml()}" level="project" />"""
    }
  }
  // Facets get only a type and a name, without the configuration the IDE writes inside each facet
  // element.
  return """<module type="${module.type}" version="4">
    |<component name="FacetManager">${facets.joinToString("") { """<facet type="${it.facetType}" name="${it.name.xml()}" />""" }}</component>
    |<component name="NewModuleRootManager">
    |${(content + orderEntries).joinToString("\n")}
    |</component>
    |</module>""".trimMargin()
}

/** Replaces the files in [dir] with one file for each named element. */
private fun writeComponents(dir: Path, component: String, elements: Sequence<Pair<String, String>>) {
  if (Files.isDirectory(dir)) Files.list(dir).use { files -> files.filter { it.toString().endsWith(".xml") }.toList() }.forEach(Files::delete)
  val fileNames = mutableSetOf<String>()
  for ((name, element) in elements) {
    var fileName = name.replace(Regex("\\W"), "_")
    while (!fileNames.add(fileName)) fileName += "_"
    write(dir.resolve("$fileName.xml"), "<component name=\"$component\">\n$element\n</component>")
  }
}

private fun write(file: Path, text: String) {
  Files.createDirectories(file.parent)
  Files.writeString(file, text)
}

private fun String.xml() = replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")
