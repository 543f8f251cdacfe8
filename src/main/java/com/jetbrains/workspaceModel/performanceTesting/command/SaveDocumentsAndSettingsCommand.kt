package com.jetbrains.workspaceModel.performanceTesting.command

import com.intellij.configurationStore.saveDocumentsAndProjectSettings
import com.intellij.openapi.ui.playback.PlaybackContext
import com.intellij.openapi.ui.playback.commands.AbstractCommand
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises

/**
 * Saves the open documents and the project settings, which writes the project files.
 */
class SaveDocumentsAndSettingsCommand(text: String, line: Int) : AbstractCommand(text, line) {
  override fun _execute(context: PlaybackContext): Promise<Any?> {
    // The promise is resolved only after the save call returns, so awaiting it puts later steps
    // after the save.
    saveDocumentsAndProjectSettings(context.project)
    return Promises.resolvedPromise(null)
  }
}
