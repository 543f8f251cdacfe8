// Stand-in for the host IDE: the JPS type of enterprise application artifacts.
package org.jetbrains.jps.javaee.model.app

import org.jetbrains.jps.model.artifact.JpsArtifactType

class EarArtifactType(id: String) : JpsArtifactType(id)
