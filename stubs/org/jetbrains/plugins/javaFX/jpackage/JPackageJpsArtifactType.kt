// Stand-in for the host IDE: the JPS type of jpackage artifacts.
package org.jetbrains.plugins.javaFX.jpackage

import org.jetbrains.jps.model.artifact.JpsArtifactType

class JPackageJpsArtifactType(id: String) : JpsArtifactType(id)
