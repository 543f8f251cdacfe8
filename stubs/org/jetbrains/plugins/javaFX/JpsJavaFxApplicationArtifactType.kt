// Stand-in for the host IDE: the JPS type of JavaFX application artifacts.
package org.jetbrains.plugins.javaFX

import org.jetbrains.jps.model.artifact.JpsArtifactType

class JpsJavaFxApplicationArtifactType(id: String) : JpsArtifactType(id)
