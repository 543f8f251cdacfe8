package com.jetbrains.workspaceModel.performanceTesting.validator

import com.intellij.openapi.util.SystemInfo
import com.jetbrains.workspaceModel.performanceTesting.system.OsType
import io.kotest.matchers.collections.shouldNotBeEmpty

/**
 * Expected counts for validating a loaded project. A null count means "don't check", so one
 * instance can constrain only some fields. osType picks which instance applies on the current OS,
 * and isAndroidProject and osType are never compared by equalsSkipNullFields. Equality is
 * asymmetric: a.equalsSkipNullFields(b) can be true while b.equalsSkipNullFields(a) is false, e.g.
 * a has modulesCount null and b has 5.
 */
data class ValidationExpectedInfo(
  val modulesCount: Int? = null,
  val artifactsCount: Int? = null,
  val facetsCount: Int? = null,
  val projectLibrariesCount: Int? = null,
  val allLibrariesCount: Int? = null,
  val contentRootsCount: Int? = null,
  val sourceRootsCount: Int? = null,
  val isAndroidProject: Boolean = false,
  val osType: OsType = OsType.Unknown
) {

  /**
   * Checks if the current [ValidationExpectedInfo] object is equal to the specified [other] object,
   * skipping any count fields that are null in the current object.
   *
   * @param other The other [ValidationExpectedInfo] object to compare against.
   * @return `true` if every non-null count field of the current object equals the one in [other], `false` otherwise.
   */
  fun equalsSkipNullFields(other: ValidationExpectedInfo): Boolean =
    (modulesCount == null || modulesCount == other.modulesCount) &&
    (artifactsCount == null || artifactsCount == other.artifactsCount) &&
    (facetsCount == null || facetsCount == other.facetsCount) &&
    (projectLibrariesCount == null || projectLibrariesCount == other.projectLibrariesCount) &&
    (allLibrariesCount == null || allLibrariesCount == other.allLibrariesCount) &&
    (contentRootsCount == null || contentRootsCount == other.contentRootsCount) &&
    (sourceRootsCount == null || sourceRootsCount == other.sourceRootsCount)
}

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
