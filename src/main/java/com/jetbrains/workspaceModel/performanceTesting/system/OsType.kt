package com.jetbrains.workspaceModel.performanceTesting.system

/** The OS an expected info applies to; Unknown applies wherever no entry for the running OS is given. */
enum class OsType {
  MacOS,
  Windows,
  Linux,
  Unknown
}
