package com.jetbrains.workspaceModel.performanceTesting.tests

import com.intellij.openapi.ui.playback.PlaybackContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Base of the proxy tests: each is created with the playback context its scenarios run in.
 */
open class PlaybackHolder(val context: PlaybackContext)

/**
 * Scope for background work; a failed job doesn't cancel the others. Its jobs may block, so they run on the IO pool.
 */
val supervisorScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
