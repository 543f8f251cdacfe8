/*
 * Checks that a workspace-model artifact entity matches its JPS artifact counterpart: the same
 * name, an entity type string containing an id chosen from the JPS type class, the same output
 * directory and output file path, and the same build-on-make flag. One validator holds one pair,
 * and validate() runs every check inside a single softAssert block labelled with both artifact
 * names.
 */
package com.jetbrains.workspaceModel.performanceTesting.validator.workspaceModel

import com.intellij.openapi.diagnostic.Logger
import com.intellij.workspaceModel.storage.bridgeEntities.ArchivePackagingElementEntity
import com.intellij.workspaceModel.storage.bridgeEntities.ArtifactEntity
import com.jetbrains.workspaceModel.performanceTesting.validator.softAssert
import io.kotest.matchers.shouldBe
import io.kotest.matchers.string.shouldContain
import org.jetbrains.jps.dmserver.model.JpsDMBundleArtifactType
import org.jetbrains.jps.javaee.model.app.EarArtifactType
import org.jetbrains.jps.javaee.model.ejb.EjbArtifactType
import org.jetbrains.jps.javaee.model.web.WebArtifactType
import org.jetbrains.jps.model.artifact.DirectoryArtifactType
import org.jetbrains.jps.model.artifact.JarArtifactType
import org.jetbrains.jps.model.artifact.JpsArtifact
import org.jetbrains.jps.packaging.jlink.JpsJLinkArtifactType
import org.jetbrains.plugins.javaFX.JpsJavaFxApplicationArtifactType
import org.jetbrains.plugins.javaFX.jpackage.JPackageJpsArtifactType
import org.jetbrains.plugins.javaFX.preloader.JpsJavaFxPreloaderArtifactType

internal class ArtifactEntityToJpsArtifactValidator<T : JpsArtifact>(val artifact: ArtifactEntity, val jpsArtifact: T) {

  fun validate() = softAssert("Validation of artifact '${artifact.name}' ~ Jps module '${jpsArtifact.name}'") {
    artifact.name shouldBe jpsArtifact.name

    // Maps the JPS type class to the short id the entity's type string should contain. For
    // example, a WebArtifactType gives "war". A type not listed here raises
    // IllegalArgumentException naming its class.
    val expectedArtifactType = when (jpsArtifact.artifactType) {
      is EarArtifactType -> "ear"
      is EjbArtifactType -> "ejb"
      is JarArtifactType -> "jar"
      is WebArtifactType -> "war"
      is DirectoryArtifactType -> {
        TODO("Find out expected artifact for DirectoryArtifactType. Maybe ${artifact.artifactType} ?")
      }
      is JPackageJpsArtifactType -> TODO(
        "Find out expected artifact for JPackageJpsArtifactType. Maybe ${artifact.artifactType} ?")
      is JpsDMBundleArtifactType -> TODO(
        "Find out expected artifact for JpsDMBundleArtifactType. Maybe ${artifact.artifactType} ?")
      is JpsJLinkArtifactType -> TODO(
        "Find out expected artifact for JpsJLinkArtifactType. Maybe ${artifact.artifactType} ?") // org.jetbrains.jps.packaging.jlink.JpsJLinkArtifactType
      is JpsJavaFxApplicationArtifactType -> TODO(
        "Find out expected artifact for JpsJavaFxApplicationArtifactType. Maybe ${artifact.artifactType} ?")
      is JpsJavaFxPreloaderArtifactType -> TODO(
        "Find out expected artifact for JpsJavaFxPreloaderArtifactType. Maybe ${artifact.artifactType} ?")
      else -> throw IllegalArgumentException("Unexpected artifact type: ${jpsArtifact.artifactType.javaClass.canonicalName}")
    }

    // The check is containment, not equality, so the entity's type id only has to include the
    // chosen id.
    artifact.artifactType shouldContain expectedArtifactType
    // The entity URL is turned into its presentable path so it can be compared with the JPS output
    // path string. A null outputUrl throws here.
    artifact.outputUrl!!.presentableUrl shouldBe jpsArtifact.outputPath

    // When the JPS file path differs from the output directory, or the root is an archive, the
    // expected file path is the output URL with the archive's file name appended. The cast
    // requires the root to be an archive element.
    if (jpsArtifact.outputFilePath != jpsArtifact.outputPath || artifact.rootElement is ArchivePackagingElementEntity) {
      artifact.outputUrl!!.append((artifact.rootElement as ArchivePackagingElementEntity).fileName).presentableUrl shouldBe jpsArtifact.outputFilePath
    }

    // includeInProjectBuild is the entity field that corresponds to JPS isBuildOnMake.
    artifact.includeInProjectBuild shouldBe jpsArtifact.isBuildOnMake
  }

  companion object {
    private val LOG: Logger = Logger.getInstance(ArtifactEntityToJpsArtifactValidator::class.java)
  }
}
