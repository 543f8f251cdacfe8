// Stand-in for the host IDE: a plain Gradle import of the projects that settings.gradle(.kts) includes.
package com.jetbrains.performancePlugin.gradle

import com.intellij.openapi.ui.playback.PlaybackContext
import com.intellij.openapi.ui.playback.commands.AbstractCommand
import com.intellij.workspaceModel.ide.toVirtualFileUrl
import com.intellij.workspaceModel.storage.bridgeEntities.ContentRootEntity
import com.intellij.workspaceModel.storage.bridgeEntities.ModuleEntity
import com.intellij.workspaceModel.storage.bridgeEntities.SourceRootEntity
import com.jetbrains.performancePlugin.commands.replaceProjectModel
import java.nio.file.Files
import java.nio.file.Path
import org.jetbrains.concurrency.Promise

/**
 * A module for each Gradle project, named `<root>` or `<root>.<path with dots>` with the project's folder as content root,
 * and one for each source set folder under its `src/`, named `<project module>.<set>`, with its existing java, kotlin and
 * resources folders as source roots.
 */
class ImportGradleProjectCommand(text: String, line: Int) : AbstractCommand(text, line) {
  override fun _execute(context: PlaybackContext): Promise<Any?> {
    val rootDir = context.project.basePath
    val settings = listOf("settings.gradle", "settings.gradle.kts").map(rootDir::resolve).firstOrNull(Files::exists)
    val lines = settings?.let(Files::readAllLines).orEmpty()
    val rootName = lines.firstNotNullOfOrNull { Regex("""rootProject\.name\s*=\s*['"](.+)['"]""").find(it)?.groupValues?.get(1) }
                   ?: rootDir.fileName.toString()
    // `include 'a:b'` makes both `a` and `a:b` projects.
    val paths = lines.filter { it.trim().startsWith("include") }
      .flatMap { line -> Regex("""['"]:?([^'"]+)['"]""").findAll(line).map { it.groupValues[1] } }
      .flatMap { path -> path.split(':').let { parts -> parts.indices.map { parts.take(it + 1).joinToString(":") } } }
      .distinct()
    val modules = (listOf("") + paths).flatMap { path ->
      val dir = rootDir.resolve(path.replace(':', '/'))
      val name = if (path.isEmpty()) rootName else "$rootName.${path.replace(':', '.')}"
      val sourceSets = dir.resolve("src").takeIf(Files::isDirectory)?.let { src -> Files.list(src).use { it.filter(Files::isDirectory).sorted().toList() } }
      listOf(module(name, dir, emptyList())) + sourceSets.orEmpty().map { set ->
        val isTest = set.fileName.toString().endsWith("test", ignoreCase = true)
        module("$name.${set.fileName}", set, listOf("java", "kotlin", "resources").map(set::resolve).filter(Files::isDirectory)
          .map { SourceRootEntity(it.toVirtualFileUrl(), isTest) })
      }
    }
    return replaceProjectModel(context.project, modules)
  }

  private fun module(name: String, dir: Path, sourceRoots: List<SourceRootEntity>) =
    ModuleEntity(name, "JAVA_MODULE", emptyList(), listOf(ContentRootEntity(dir.toVirtualFileUrl(), sourceRoots)))
}
