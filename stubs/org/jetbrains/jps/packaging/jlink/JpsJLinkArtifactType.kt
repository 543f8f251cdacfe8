// Stand-in for the host IDE: the JPS type of jlink artifacts.
package org.jetbrains.jps.packaging.jlink

import org.jetbrains.jps.model.artifact.JpsArtifactType

class JpsJLinkArtifactType(id: String) : JpsArtifactType(id)
