// Stand-in for the host IDE: the JPS type of JavaFX preloader artifacts.
package org.jetbrains.plugins.javaFX.preloader

import org.jetbrains.jps.model.artifact.JpsArtifactType

class JpsJavaFxPreloaderArtifactType(id: String) : JpsArtifactType(id)
