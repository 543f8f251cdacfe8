// Stand-in for the host IDE: the running OS, read from the os.name property.
package com.intellij.openapi.util

object SystemInfo {
  private val osName = System.getProperty("os.name").lowercase()
  val isMac = osName.startsWith("mac")
  val isWindows = osName.startsWith("windows")
  val isLinux = osName.startsWith("linux")
}
