// Stand-in for the host IDE: the JPS project model, as read from the project files.
package org.jetbrains.jps.model

import org.jetbrains.jps.model.artifact.JpsArtifact
import org.jetbrains.jps.model.library.JpsLibrary
import org.jetbrains.jps.model.module.JpsModule

class JpsModel(val project: JpsProject)

class JpsProject(val modules: List<JpsModule>, val libraries: List<JpsLibrary>, val artifacts: List<JpsArtifact>)
