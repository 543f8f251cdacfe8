// Stand-in for the host IDE: the one reader of the project files in `.idea` (modules.xml, the .iml files,
// libraries/*.xml, artifacts/*.xml) into the JPS model.
package org.jetbrains.jps.model.serialization

import java.nio.file.Files
import java.nio.file.Path
import javax.xml.parsers.DocumentBuilderFactory
import org.jetbrains.jps.dmserver.model.JpsDMBundleArtifactType
import org.jetbrains.jps.javaee.model.app.EarArtifactType
import org.jetbrains.jps.javaee.model.ejb.EjbArtifactType
import org.jetbrains.jps.javaee.model.web.WebArtifactType
import org.jetbrains.jps.model.JpsModel
import org.jetbrains.jps.model.JpsProject
import org.jetbrains.jps.model.artifact.DirectoryArtifactType
import org.jetbrains.jps.model.artifact.JarArtifactType
import org.jetbrains.jps.model.artifact.JpsArtifact
import org.jetbrains.jps.model.artifact.JpsArtifactType
import org.jetbrains.jps.model.java.JpsJavaModuleType
import org.jetbrains.jps.model.library.JpsLibrary
import org.jetbrains.jps.model.module.JpsFacet
import org.jetbrains.jps.model.module.JpsLibraryDependency
import org.jetbrains.jps.model.module.JpsModule
import org.jetbrains.jps.model.module.JpsModuleDependency
import org.jetbrains.jps.model.module.JpsModuleSourceRoot
import org.jetbrains.jps.model.module.JpsModuleType
import org.jetbrains.jps.model.module.JpsUrlList
import org.jetbrains.jps.packaging.jlink.JpsJLinkArtifactType
import org.jetbrains.plugins.javaFX.JpsJavaFxApplicationArtifactType
import org.jetbrains.plugins.javaFX.jpackage.JPackageJpsArtifactType
import org.jetbrains.plugins.javaFX.preloader.JpsJavaFxPreloaderArtifactType
import org.w3c.dom.Element

const val PROJECT_DIR = "\$PROJECT_DIR\$"
private const val MODULE_DIR = "\$MODULE_DIR\$"

class JpsSerializationManager private constructor() {
  /** Reads the project in [projectDir]; a folder without project files gives an empty project. */
  fun loadModel(projectDir: Path): JpsModel {
    val ideaDir = projectDir.resolve(".idea")
    val modules = readModulePaths(projectDir).map { (name, imlFile) -> readModule(name, imlFile, projectDir) }
    val libraries = xmlFiles(ideaDir.resolve("libraries")).flatMap { it.elements("library") }.map { JpsLibrary(it.getAttribute("name")) }
    val artifacts = xmlFiles(ideaDir.resolve("artifacts")).flatMap { it.elements("artifact") }.map { artifact ->
      val root = artifact.elements("root").firstOrNull()
      // Of the artifact's root, only an archive name is kept. The platform's JpsArtifact holds the
      // whole packaging element tree.
      JpsArtifact(artifact.getAttribute("name"),
                  artifactType(artifact.getAttribute("type")),
                  artifact.elements("output-path").firstOrNull()?.textContent?.replace(PROJECT_DIR, projectDir.toString()),
                  root?.takeIf { it.getAttribute("id") == "archive" }?.getAttribute("name"),
                  artifact.getAttribute("build-on-make") == "true")
    }
    return JpsModel(JpsProject(modules, libraries, artifacts))
  }

  companion object {
    private val instance = JpsSerializationManager()

    fun getInstance() = instance
  }
}

/** The .iml file of each module that `.idea/modules.xml` lists, by module name. */
fun readModulePaths(projectDir: Path): Map<String, Path> {
  val modulesFile = projectDir.resolve(".idea/modules.xml")
  if (!Files.exists(modulesFile)) return emptyMap()
  return parse(modulesFile).elements("module")
    .map { Path.of(it.getAttribute("filepath").replace(PROJECT_DIR, projectDir.toString())) }
    .associateBy { it.fileName.toString().removeSuffix(".iml") }
}

private fun readModule(name: String, imlFile: Path, projectDir: Path): JpsModule {
  val module = parse(imlFile)
  val url = { element: Element ->
    element.getAttribute("url").replace(PROJECT_DIR, projectDir.toString()).replace(MODULE_DIR, imlFile.parent.toString())
  }
  val type = module.getAttribute("type")
  return JpsModule(
    name,
    if (type == JpsJavaModuleType.typeId) JpsJavaModuleType else JpsModuleType(type),
    JpsUrlList(module.elements("content").map(url)),
    module.elements("sourceFolder").map { JpsModuleSourceRoot(url(it), it.getAttribute("isTestSource") == "true") },
    module.elements("orderEntry").mapNotNull {
      // Other order entries, such as the SDK and the module's own sources, are dropped, and scope
      // and export flags are ignored. The platform's JPS model keeps SDK and module-source
      // dependencies.
      when (it.getAttribute("type")) {
        "module" -> JpsModuleDependency(it.getAttribute("module-name"))
        "library" -> JpsLibraryDependency(it.getAttribute("name"))
        "module-library" -> JpsLibraryDependency(it.elements("library").single().getAttribute("name"))
        else -> null
      }
    },
    module.elements("library").map { JpsLibrary(it.getAttribute("name")) },
    module.elements("facet").map { JpsFacet(it.getAttribute("name"), it.getAttribute("type")) })
}

private fun artifactType(id: String): JpsArtifactType = when (id) {
  "jar" -> JarArtifactType(id)
  "war", "exploded-war" -> WebArtifactType(id)
  "ear" -> EarArtifactType(id)
  "ejb" -> EjbArtifactType(id)
  "plain" -> DirectoryArtifactType(id)
  "javafx" -> JpsJavaFxApplicationArtifactType(id)
  "javafx-preloader" -> JpsJavaFxPreloaderArtifactType(id)
  "jpackage" -> JPackageJpsArtifactType(id)
  "jlink" -> JpsJLinkArtifactType(id)
  "dm-bundle" -> JpsDMBundleArtifactType(id)
  else -> JpsArtifactType(id)
}

private fun xmlFiles(dir: Path): List<Element> =
  if (!Files.isDirectory(dir)) emptyList()
  else Files.list(dir).use { files -> files.filter { it.toString().endsWith(".xml") }.sorted().toList() }.map(::parse)

private fun parse(file: Path): Element = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile()).documentElement

private fun Element.elements(tag: String) = getElementsByTagName(tag).let { nodes -> (0 until nodes.length).map { nodes.item(it) as Element } }
