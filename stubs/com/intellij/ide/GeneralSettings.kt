// Stand-in for the host IDE: its general settings, of which only the one the code sets.
package com.intellij.ide

class GeneralSettings private constructor() {
  var confirmOpenNewProject = 0

  companion object {
    private val instance = GeneralSettings()

    fun getInstance() = instance
  }
}
