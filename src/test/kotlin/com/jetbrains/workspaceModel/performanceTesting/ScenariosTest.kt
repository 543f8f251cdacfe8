/*
 * Each test writes a JPS, Gradle or Maven project into its temporary folder, then passes that
 * folder and a scenario string to runScenario. The string names the proxy test as
 * "package.Class#method", and some strings add a JSON array after the name with the data that
 * scenario works on. All four Gradle tests use writeGradleProject, and six of the eight Maven
 * tests use writeMavenProjectWithFacetsAndArtifacts, so changing either writer affects every test
 * that uses it.
 */
package com.jetbrains.workspaceModel.performanceTesting

import java.nio.file.Path
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Each scenario on a generated project that meets its expectations; a scenario that breaks throws. */
class ScenariosTest {
  /**
   * JUnit gives each test method a new empty folder, so no test sees files left by another.
   */
  @TempDir
  lateinit var dir: Path

  @Test
  fun jpsProjectWithoutArtifactsAndFacets() {
    writeJpsProject(dir, listOf(JpsModuleSpec("app", libraries = listOf("junit")), JpsModuleSpec("lib")), listOf("junit"))
    runScenario(dir, "jps.JpsOpenProjectProxyTest#jpsProjectWithoutArtifactsAndFacets")
  }

  @Test
  fun addModules() {
    writeJpsProject(dir, listOf(JpsModuleSpec("root", contentDir = "")))
    // added-two spans two content folders, and its only source folder lies under shared rather
    // than under its own folder.
    runScenario(dir, """jps.AddModulesJpsProxyTest#addModules [
      {"name": "added-one", "moduleTypeId": "JAVA_MODULE", "contentDirs": ["added-one"], "sourceDirs": ["added-one/src", "added-one/test"]},
      {"name": "added-two", "moduleTypeId": "JAVA_MODULE", "contentDirs": ["added-two", "shared"], "sourceDirs": ["shared/src"]}]""")
  }

  @Test
  fun removeOneJpsModuleTest() {
    writeJpsProject(dir, listOf(JpsModuleSpec("hello-world")))
    runScenario(dir, "jps.RemoveJpsModulesProxyTest#removeOneJpsModuleTest")
  }

  @Test
  fun importScalaProject() {
    // All 190 names, lib-0 to lib-189, go in as the last argument, but module i uses only lib-i,
    // so lib-39 to lib-189 belong to no module.
    val libraries = (0 until 190).map { "lib-$it" }
    writeJpsProject(dir, (0 until 39).map {
      // Modules module-0 to module-32 get src and test, and module-33 to module-38 get only src:
      // 33 plus 6 gives the 39 modules.
      JpsModuleSpec("module-$it", sourceDirs = if (it < 33) listOf("src", "test") else listOf("src"), libraries = listOf(libraries[it]))
    }, libraries)
    runScenario(dir, "scala.ImportScalaProjectProxyTest#importScalaProject")
  }

  @Test
  fun unloadGradleModules() {
    runScenario(writeGradleProject(dir), "gradle.LoadingGradleModulesProxyTest#unloadGradleModules")
  }

  @Test
  fun reloadGradleModules() {
    runScenario(writeGradleProject(dir), "gradle.LoadingGradleModulesProxyTest#reloadGradleModules")
  }

  @Test
  fun cacheDeserializationGradle() {
    // The scenario is given 21 modules, 21 content roots, 16 source roots, and no artifacts or
    // facets; these numbers have to stay in step with what writeGradleProject generates.
    runScenario(writeGradleProject(dir), """gradle.WorkspaceModelCacheGradleProxyTest#cacheDeserializationGradle [
      {"modulesCount": 21, "artifactsCount": 0, "facetsCount": 0, "contentRootsCount": 21, "sourceRootsCount": 16}]""")
  }

  @Test
  fun loadingFromCacheGradle() {
    // Two entries: the first also carries an osType of Linux, and the second has none.
    runScenario(writeGradleProject(dir), """gradle.WorkspaceModelCacheGradleProxyTest#loadingFromCacheGradle [
      {"modulesCount": 21, "facetsCount": 0, "osType": "Linux"}, {"modulesCount": 21, "facetsCount": 0}]""")
  }

  @Test
  fun importSimpleMavenProjectTest() {
    writeMavenProject(dir, Pom("simple", dependencies = listOf("junit:junit:4.13.2"), sourceDirs = listOf("src/main/java")))
    runScenario(dir, "maven.ImportMavenProjectProxyTest#importSimpleMavenProjectTest")
  }

  @Test
  fun importMavenProjectWithFacetsAndArtifacts() {
    runScenario(writeMavenProjectWithFacetsAndArtifacts(dir), "maven.ImportMavenProjectProxyTest#importMavenProjectWithFacetsAndArtifacts")
  }

  @Test
  fun unloadMavenModules() {
    runScenario(writeMavenProjectWithFacetsAndArtifacts(dir), "maven.LoadingMavenModulesProxyTest#unloadMavenModules")
  }

  @Test
  fun reloadMavenModules() {
    runScenario(writeMavenProjectWithFacetsAndArtifacts(dir), "maven.LoadingMavenModulesProxyTest#reloadMavenModules")
  }

  @Test
  fun removeMavenModuleWithFacetTest() {
    runScenario(writeMavenProjectWithFacetsAndArtifacts(dir), "maven.RemoveMavenModulesProxyTest#removeMavenModuleWithFacetTest")
  }

  @Test
  fun removeAllMavenModulesTest() {
    // A parent of packaging pom with two children: web-app, a war that lists org.example:core:1.0
    // beside two other coordinates, and core, with one dependency.
    writeMavenProject(dir, Pom("java-design-patterns", "pom"), listOf(
      Pom("web-app", "war", listOf("org.example:lib-a:1.0", "org.example:lib-b:1.0", "org.example:core:1.0"), listOf("src/main/java")),
      Pom("core", dependencies = listOf("org.example:lib-c:1.0"), sourceDirs = listOf("src/main/java"))))
    runScenario(dir, "maven.RemoveMavenModulesProxyTest#removeAllMavenModulesTest")
  }

  @Test
  fun cacheDeserializationMaven() {
    runScenario(writeMavenProjectWithFacetsAndArtifacts(dir), "maven.WorkspaceModelCacheMavenProxyTest#cacheDeserializationMaven")
  }

  @Test
  fun loadingFromCacheMaven() {
    runScenario(writeMavenProjectWithFacetsAndArtifacts(dir), "maven.WorkspaceModelCacheMavenProxyTest#loadingFromCacheMaven")
  }
}
