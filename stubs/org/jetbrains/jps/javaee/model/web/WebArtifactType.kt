// Stand-in for the host IDE: the JPS type of web application artifacts.
package org.jetbrains.jps.javaee.model.web

import org.jetbrains.jps.model.artifact.JpsArtifactType

class WebArtifactType(id: String) : JpsArtifactType(id)
