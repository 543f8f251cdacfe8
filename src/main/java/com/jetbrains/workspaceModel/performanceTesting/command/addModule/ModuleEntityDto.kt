package com.jetbrains.workspaceModel.performanceTesting.command.addModule

/**
 * A module to add: its content and source folders.
 */
data class ModuleEntityDto(
  val name: String,
  val moduleTypeId: String,
  val contentDirs: List<String>,
  val sourceDirs: List<String>
)
