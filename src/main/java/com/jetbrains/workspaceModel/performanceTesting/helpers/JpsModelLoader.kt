package com.jetbrains.workspaceModel.performanceTesting.helpers

import java.nio.file.Path
import org.jetbrains.jps.model.JpsModel
import org.jetbrains.jps.model.serialization.JpsSerializationManager

/**
 * Loads the project model that JPS reads from the project files in [projectPath].
 */
fun loadJpsModel(projectPath: Path): JpsModel = JpsSerializationManager.getInstance().loadModel(projectPath)
