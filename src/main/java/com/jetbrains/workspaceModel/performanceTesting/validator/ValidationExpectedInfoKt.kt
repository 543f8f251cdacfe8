@file:JvmName("ValidationExpectedInfoKt")

package com.jetbrains.workspaceModel.performanceTesting.validator

import com.intellij.openapi.util.SystemInfo
import com.jetbrains.workspaceModel.performanceTesting.system.OsType
import io.kotest.matchers.collections.shouldNotBeEmpty

/**
 * Returns the entry for the running OS, falling back to the Unknown entry.
 */
fun getOsDependentValidationInfo(vararg validationInfo: ValidationExpectedInfo): ValidationExpectedInfo {
  // Fails the test when called with no arguments.
  validationInfo.shouldNotBeEmpty()
  val osSpecificValidationInfo = when {
    SystemInfo.isMac -> validationInfo.find { it.osType == OsType.MacOS }
    SystemInfo.isWindows -> validationInfo.find { it.osType == OsType.Windows }
    SystemInfo.isLinux -> validationInfo.find { it.osType == OsType.Linux }
    else -> validationInfo.first { it.osType == OsType.Unknown }
  }
  // With no Unknown entry and no OS match, first throws NoSuchElementException.
  return osSpecificValidationInfo ?: validationInfo.first { it.osType == OsType.Unknown }
}
