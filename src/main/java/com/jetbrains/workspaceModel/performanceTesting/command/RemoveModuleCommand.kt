/*
 * Removes modules from the workspace model by name: the command text is split into names, one
 * model update removes each matching module entity, and the returned promise is already resolved.
 */
package com.jetbrains.workspaceModel.performanceTesting.command

import com.intellij.openapi.ui.playback.PlaybackContext
import com.intellij.openapi.ui.playback.commands.AbstractCommand
import com.intellij.workspaceModel.ide.WorkspaceModel
import com.jetbrains.workspaceModel.performanceTesting.extension.splitByCommandArgumentSeparator
import com.jetbrains.workspaceModel.performanceTesting.extension.getModules
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises

/**
 * Removes the modules whose names the text joins with the command argument separator, with everything they hold.
 */
class RemoveModuleCommand(text: String, line: Int) : AbstractCommand(text, line) {
  override fun _execute(context: PlaybackContext): Promise<Any?> {
    val moduleNames = text.splitByCommandArgumentSeparator()
    // All removals run in one update. Each `single` throws if no module or more than one module
    // has the name. So a name given twice fails, because the first removal leaves no match for the
    // second.
    WorkspaceModel.getInstance(context.project).updateProjectModel { builder ->
      moduleNames.forEach { name -> builder.removeEntity(builder.getModules().single { it.name == name }) }
    }
    return Promises.resolvedPromise(null)
  }
}
