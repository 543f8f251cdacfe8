// Stand-in for the host IDE: the state that playback commands share.
package com.intellij.openapi.ui.playback

import com.intellij.openapi.project.Project

class PlaybackContext {
  lateinit var project: Project
}
