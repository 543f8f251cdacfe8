// Stand-in for the host IDE: the JPS type of EJB artifacts.
package org.jetbrains.jps.javaee.model.ejb

import org.jetbrains.jps.model.artifact.JpsArtifactType

class EjbArtifactType(id: String) : JpsArtifactType(id)
