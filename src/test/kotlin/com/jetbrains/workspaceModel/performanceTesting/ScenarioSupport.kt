/*
 * Test fixtures that write small projects to disk and run scenarios against them. writeJpsProject
 * lays out an `.idea` project with modules.xml, one .iml per module and project library files.
 * writeMavenProject and its fixed-shape variant write pom.xml trees, and writeGradleProject writes
 * settings and source folders. runScenario opens a folder and runs one scenario through the same
 * commands the start uses.
 */
package com.jetbrains.workspaceModel.performanceTesting

import com.intellij.openapi.ui.playback.PlaybackContext
import com.jetbrains.performancePlugin.commands.OpenProjectCommand
import com.jetbrains.workspaceModel.performanceTesting.executor.TestExecutorCommand
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.jetbrains.concurrency.await

/**
 * The backslashes stop Kotlin from reading a template, so the text holds the macro with both
 * dollar signs as project files spell it.
 */
private const val MODULE_DIR = "\$MODULE_DIR\$"
private const val PROJECT_DIR = "\$PROJECT_DIR\$"

/** Opens [projectDir] and runs the scenario `<class under tests/>#<method> [payload]`, as the start does. */
fun runScenario(projectDir: Path, scenario: String): PlaybackContext = runBlocking {
  val context = PlaybackContext()
  // The open is awaited before the scenario starts, and both commands share the same context.
  OpenProjectCommand("%openProject $projectDir", 0).execute(context).await()
  // The scenario is prefixed with the tests package, so "jps.AddModulesJpsProxyTest#addModules
  // [...]" names the class under tests.jps. Awaiting rethrows the scenario's error.
  TestExecutorCommand("com.jetbrains.workspaceModel.performanceTesting.tests.$scenario", 0).execute(context).await()
  context
}

fun Path.write(relativePath: String, text: String) {
  // Parent folders are created first, so nested paths such as .idea/libraries/x.xml can be written
  // into an empty folder.
  Files.createDirectories(resolve(relativePath).parent)
  Files.writeString(resolve(relativePath), text)
}

/** A module of an `.idea` project: its .iml file lies in [contentDir], its content root. */
class JpsModuleSpec(val name: String, val contentDir: String = name, val sourceDirs: List<String> = listOf("src"),
                    val libraries: List<String> = emptyList())

fun writeJpsProject(dir: Path, modules: List<JpsModuleSpec>, libraries: List<String> = emptyList()): Path {
  /**
   * Lists each .iml at its content folder under the project folder. With the default contentDir,
   * module app is listed at the project macro followed by /app/app.iml.
   */
  dir.write(".idea/modules.xml", """<project version="4"><component name="ProjectModuleManager"><modules>
    ${modules.joinToString("") { """<module filepath="$PROJECT_DIR/${it.contentDir}/${it.name}.iml" />""" }}
    </modules></component></project>""")
  for (module in modules) {
    Files.createDirectories(dir.resolve(module.contentDir))
    // Each module's content root is the folder of its .iml, with source folders relative to it and
    // one project-level library entry per name. The source folders themselves are not created.
    dir.resolve(module.contentDir).write("${module.name}.iml", """<module type="JAVA_MODULE" version="4">
      <component name="NewModuleRootManager"><content url="file://$MODULE_DIR">
      ${module.sourceDirs.joinToString("") { """<sourceFolder url="file://$MODULE_DIR/$it" isTestSource="false" />""" }}
      </content>${module.libraries.joinToString("") { """<orderEntry type="library" name="$it" level="project" />""" }}
      </component></module>""")
  }
  /**
   * One file per project library under .idea/libraries, each defining a library with no roots.
   */
  libraries.forEach { dir.write(".idea/libraries/$it.xml", """<component name="libraryTable"><library name="$it" /></component>""") }
  return dir
}

/** A Maven module; dependencies are `group:artifact:version`. */
class Pom(val artifactId: String, val packaging: String = "jar", val dependencies: List<String> = emptyList(),
          val sourceDirs: List<String> = emptyList())

fun writeMavenProject(dir: Path, root: Pom, modules: List<Pom> = emptyList()): Path {
  /**
   * The root pom lies in dir and each module in a subfolder named after its artifactId. Only the
   * root's modules element lists the modules.
   */
  for ((moduleDir, pom) in listOf(dir to root) + modules.map { dir.resolve(it.artifactId) to it }) {
    moduleDir.write("pom.xml", """<project><groupId>org.example</groupId><artifactId>${pom.artifactId}</artifactId>
      <packaging>${pom.packaging}</packaging>
      <modules>${if (pom == root) modules.joinToString("") { "<module>${it.artifactId}</module>" } else ""}</modules>
      <dependencies>${pom.dependencies.joinToString("") { it.split(':').let { (group, artifact, version) ->
        "<dependency><groupId>$group</groupId><artifactId>$artifact</artifactId><version>$version</version></dependency>" } }}
      </dependencies></project>""")
    // Source folders are created empty, and no sources are written.
    pom.sourceDirs.forEach { Files.createDirectories(moduleDir.resolve(it)) }
  }
  return dir
}

/**
 * 12 modules with 12 content roots and 21 source roots; 2 artifacts and 11 facets (aggregator-service is a war with
 * Spring, nine more modules use Spring); 185 libraries; layers depends on module-1.
 */
fun writeMavenProjectWithFacetsAndArtifacts(dir: Path): Path {
  // Eleven module names; with the root pom they make 12 modules, and index 0 is the war.
  val names = listOf("aggregator-service", "aggregator-microservices", "layers", "information-microservice") + (1..7).map { "module-$it" }
  // A module at index i takes lib-i, lib-(i+11) and so on below 175, so the eleven modules share
  // lib-0 to lib-174 without overlap. For example, module-7 at index 10 gets 10, 21, …, 164.
  // Indices below 10 also get one Spring dependency and two source folders, giving 175 + 10
  // libraries. The last module gets only src/test/java, giving 21 source roots.
  return writeMavenProject(dir, Pom("java-design-patterns", "pom"), names.mapIndexed { index, name ->
    Pom(name, if (index == 0) "war" else "jar",
        (if (index < 10) listOf("org.springframework:spring-$name:5.3") else emptyList()) +
        (index until 175 step names.size).map { "org.example:lib-$it:1.0" } +
        (if (name == "layers") listOf("org.example:module-1:1.0") else emptyList()),
        if (index < 10) listOf("src/main/java", "src/main/resources") else listOf("src/test/java"))
  })
}

/** 21 modules: 6 Gradle projects (dokka only as the parent of a nested include) and 15 source sets, with 16 source roots. */
fun writeGradleProject(dir: Path): Path {
  // The nested include of dokka:dokka-multiplatform-example also makes dokka a project of its own,
  // but dokka gets no source folder.
  dir.write("settings.gradle", """
    rootProject.name = 'kotlin-example'
    include 'servlet-web-applications', 'dokka:dokka-multiplatform-example'
    include("app", "lib")
  """.trimIndent())
  // Creates src/<set>/java for every listed source set, keyed by project folder, where the empty
  // key is the root. That makes 2 + 2 + 3 + 4 + 4 = 15 sets.
  mapOf("" to listOf("main", "test"), "servlet-web-applications" to listOf("main", "test"),
        "dokka/dokka-multiplatform-example" to listOf("commonMain", "linuxMain", "linuxTest"),
        "app" to listOf("main", "test", "integrationTest", "benchmark"), "lib" to listOf("main", "test", "testFixtures", "jmh"))
    .forEach { (project, sets) -> sets.forEach { Files.createDirectories(dir.resolve(project).resolve("src/$it/java")) } }
  // This resources folder of the root's main set brings the source roots to 16.
  Files.createDirectories(dir.resolve("src/main/resources"))
  return dir
}
