// Stand-in for the host IDE: the JPS type of dm bundle artifacts.
package org.jetbrains.jps.dmserver.model

import org.jetbrains.jps.model.artifact.JpsArtifactType

class JpsDMBundleArtifactType(id: String) : JpsArtifactType(id)
