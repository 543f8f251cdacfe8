// Stand-in for the host IDE: a plain Maven import of the root pom.xml and its modules, recursively.
package com.jetbrains.performancePlugin.maven

import com.intellij.openapi.ui.playback.PlaybackContext
import com.intellij.openapi.ui.playback.commands.AbstractCommand
import com.intellij.workspaceModel.ide.toVirtualFileUrl
import com.intellij.workspaceModel.storage.WorkspaceEntity
import com.intellij.workspaceModel.storage.bridgeEntities.ArchivePackagingElementEntity
import com.intellij.workspaceModel.storage.bridgeEntities.ArtifactEntity
import com.intellij.workspaceModel.storage.bridgeEntities.ContentRootEntity
import com.intellij.workspaceModel.storage.bridgeEntities.FacetEntity
import com.intellij.workspaceModel.storage.bridgeEntities.LibraryEntity
import com.intellij.workspaceModel.storage.bridgeEntities.LibraryTableId
import com.intellij.workspaceModel.storage.bridgeEntities.ModuleDependencyItem
import com.intellij.workspaceModel.storage.bridgeEntities.ModuleEntity
import com.intellij.workspaceModel.storage.bridgeEntities.SourceRootEntity
import com.jetbrains.performancePlugin.commands.replaceProjectModel
import java.nio.file.Files
import java.nio.file.Path
import javax.xml.parsers.DocumentBuilderFactory
import org.jetbrains.concurrency.Promise
import org.w3c.dom.Element

/**
 * A module for each pom, named by its artifactId, with the pom's folder as content root and its existing standard source
 * folders. A dependency on another module of the project is a module dependency, any other one a project library. A `war`
 * packaging gives a web facet and two war artifacts; a Spring dependency gives a Spring facet.
 */
class ImportMavenProjectCommand(text: String, line: Int) : AbstractCommand(text, line) {
  override fun _execute(context: PlaybackContext): Promise<Any?> {
    // Poms are found only by following `modules` down from the root pom. No parent pom is read for
    // inherited values, unlike the platform's Maven import.
    val poms = readPoms(context.project.basePath.resolve("pom.xml"))
    val moduleNames = poms.map { (_, pom) -> pom.text("artifactId") }.toSet()
    val libraries = mutableSetOf<String>()
    val entities = poms.flatMap { (dir, pom) ->
      val name = pom.text("artifactId")
      // Only the direct dependencies are read, and their scope is ignored. The platform's Maven
      // import also adds transitive dependencies as libraries and gives test-scoped ones the test
      // scope.
      val dependencies = pom.child("dependencies")?.children("dependency").orEmpty()
      // The standard folder layout is fixed here. The platform's import reads custom source and
      // resource folders from the build section.
      val sourceRoots = listOf("src/main/java", "src/main/resources", "src/test/java", "src/test/resources")
        .map(dir::resolve).filter(Files::isDirectory).map { SourceRootEntity(it.toVirtualFileUrl(), it.parent.endsWith("test")) }
      val module = ModuleEntity(name, "JAVA_MODULE", dependencies.map {
        val artifactId = it.text("artifactId")
        if (artifactId in moduleNames) ModuleDependencyItem.ModuleDependency(artifactId)
        else ModuleDependencyItem.LibraryDependency("Maven: ${it.text("groupId")}:$artifactId:${it.text("version")}").also { libraries += it.libraryName }
      }, listOf(ContentRootEntity(dir.toVirtualFileUrl(), sourceRoots)))
      val facets = mutableListOf<WorkspaceEntity>()
      if (pom.text("packaging") == "war") {
        val target = dir.resolve("target")
        facets += FacetEntity("Web", "web", module)
        facets += ArtifactEntity("$name:war", "war", false, target.toVirtualFileUrl(), ArchivePackagingElementEntity("$name.war"))
        facets += ArtifactEntity("$name:war exploded", "exploded-war", false, target.resolve(name).toVirtualFileUrl(), null)
      }
      if (dependencies.any { it.text("groupId").startsWith("org.springframework") }) facets += FacetEntity("Spring", "Spring", module)
      listOf(module) + facets
    }
    return replaceProjectModel(context.project, libraries.map { LibraryEntity(it, LibraryTableId.ProjectLibraryTableId) } + entities)
  }
}

private fun readPoms(pomFile: Path): List<Pair<Path, Element>> {
  val pom = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pomFile.toFile()).documentElement
  return listOf(pomFile.parent to pom) +
         pom.child("modules")?.children("module").orEmpty().flatMap { readPoms(pomFile.resolveSibling(it.textContent.trim()).resolve("pom.xml")) }
}

private fun Element.children(tag: String) =
  (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { it.tagName == tag }

private fun Element.child(tag: String) = children(tag).firstOrNull()

private fun Element.text(tag: String) = child(tag)?.textContent?.trim().orEmpty()
