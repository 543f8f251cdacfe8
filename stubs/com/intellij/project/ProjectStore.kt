// Stand-in for the host IDE: the project's settings store, of which only its base path.
package com.intellij.project

import com.intellij.openapi.project.Project
import java.nio.file.Path

class ProjectStore internal constructor(val projectBasePath: Path)

val Project.stateStore get() = ProjectStore(basePath)
