// Stand-in for the host IDE: a JPS artifact, its type, and the jar and directory artifact types.
package org.jetbrains.jps.model.artifact

open class JpsArtifact(
  val name: String,
  val artifactType: JpsArtifactType,
  val outputPath: String?,
  /** The file name of the archive at the artifact's root, or null when its root is a directory. */
  val archiveName: String?,
  val isBuildOnMake: Boolean
) {
  val outputFilePath get() = if (archiveName == null) outputPath else "$outputPath/$archiveName"
}

open class JpsArtifactType(val id: String)

class JarArtifactType(id: String) : JpsArtifactType(id)

class DirectoryArtifactType(id: String) : JpsArtifactType(id)
