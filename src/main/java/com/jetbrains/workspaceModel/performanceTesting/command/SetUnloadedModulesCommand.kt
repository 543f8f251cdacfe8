package com.jetbrains.workspaceModel.performanceTesting.command

import com.intellij.openapi.module.impl.ModuleManagerEx
import com.intellij.openapi.ui.playback.PlaybackContext
import com.intellij.openapi.ui.playback.commands.AbstractCommand
import com.jetbrains.workspaceModel.performanceTesting.extension.splitByCommandArgumentSeparator
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises

/**
 * Unloads the modules whose names the text joins with the command argument separator and loads every other unloaded
 * module back, so an empty text reloads them all.
 */
class SetUnloadedModulesCommand(text: String, line: Int) : AbstractCommand(text, line) {
  override fun _execute(context: PlaybackContext): Promise<Any?> {
    // The list replaces the whole unloaded set rather than adding to it; empty segments, as in
    // "a||b", are dropped before the call.
    ModuleManagerEx.getInstance(context.project).setUnloadedModules(text.splitByCommandArgumentSeparator())
    return Promises.resolvedPromise(null)
  }
}
