// Stand-in for the host IDE: an open project, its folder and the project utilities the code calls.
package com.intellij.openapi.project

import com.intellij.openapi.application.PathManager
import com.intellij.util.messages.MessageBus
import com.intellij.util.messages.Topic
import com.intellij.workspaceModel.ide.WorkspaceModel
import com.intellij.workspaceModel.ide.impl.legacyBridge.module.ModuleManagerBridgeImpl
import java.nio.file.Path

class Project internal constructor(val basePath: Path) {
  val name = basePath.fileName.toString()
  val locationHash: String = Integer.toHexString(basePath.toString().hashCode())
  val messageBus = MessageBus()
  internal val workspaceModel = WorkspaceModel(this)
  internal val moduleManager = ModuleManagerBridgeImpl(this)
}

class VirtualFile internal constructor(private val path: Path) {
  fun toNioPath() = path
}

/**
 * This never gives null here, while the IDE's version can give null when it finds no project
 * folder.
 */
fun Project.guessProjectDir(): VirtualFile? = VirtualFile(basePath)

fun Project.getProjectDataPath(dataDirName: String): Path =
  Path.of(PathManager.getSystemPath(), "projects", "$name.$locationHash", dataDirName)

object ProjectUtil {
  fun guessProjectDir(project: Project) = project.guessProjectDir()
}

object ProjectUtilCore {
  /** Project files always stay in the project's `.idea` folder here. */
  fun isExternalStorageEnabled(project: Project) = false
}

interface ProjectManagerListener {
  fun projectClosed(project: Project) {}
}

object ProjectManager {
  val TOPIC = Topic<ProjectManagerListener>("project manager")
}
