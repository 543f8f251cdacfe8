/*
 * Tests the rules the validation harness relies on. It checks which expected counts a comparison
 * uses, which expected info applies on the running OS, and that one validation reports every
 * mismatch between workspace model and JPS. It also checks that a failing scenario rejects its
 * promise, that Wait times out with the last error as cause, and that module names pass through
 * the argument separator. The project tests write `.idea` projects into the temp folder, open
 * them, drive commands and close the project.
 */
package com.jetbrains.workspaceModel.performanceTesting

import com.intellij.openapi.module.impl.ModuleManagerEx
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.openapi.ui.playback.PlaybackContext
import com.jetbrains.workspaceModel.performanceTesting.command.RemoveModuleCommand
import com.jetbrains.workspaceModel.performanceTesting.command.SetUnloadedModulesCommand
import com.jetbrains.workspaceModel.performanceTesting.extension.joinWithCommandArgumentSeparator
import com.jetbrains.workspaceModel.performanceTesting.extension.modules
import com.jetbrains.workspaceModel.performanceTesting.helpers.awaiters.Wait
import com.jetbrains.workspaceModel.performanceTesting.helpers.loadJpsModel
import com.jetbrains.workspaceModel.performanceTesting.helpers.shortcuts.storage
import com.jetbrains.workspaceModel.performanceTesting.system.OsType
import com.jetbrains.workspaceModel.performanceTesting.validator.ValidationExpectedInfo
import com.jetbrains.workspaceModel.performanceTesting.validator.dryRunValidateWorkspaceStorageToJps
import com.jetbrains.workspaceModel.performanceTesting.validator.getOsDependentValidationInfo
import com.jetbrains.workspaceModel.performanceTesting.validator.workspaceModel.WorkspaceStorageToJpsProjectValidator
import io.kotest.assertions.throwables.shouldThrow
import io.kotest.matchers.booleans.shouldBeFalse
import io.kotest.matchers.booleans.shouldBeTrue
import io.kotest.matchers.shouldBe
import io.kotest.matchers.string.shouldContain
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.runBlocking
import org.jetbrains.concurrency.await
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.condition.EnabledOnOs
import org.junit.jupiter.api.condition.OS
import org.junit.jupiter.api.io.TempDir

class RulesTest {
  /**
   * JUnit gives each test a new folder, so every written project starts from an empty directory.
   */
  @TempDir
  lateinit var dir: Path

  @Test
  fun `equalsSkipNullFields compares only the counts the expected info sets`() {
    val summary = ValidationExpectedInfo(2, 0, 1, 3, 4, 2, 5)
    // The test expects the unset counts and the isAndroidProject flag to play no part here, so
    // only the module and source root counts decide.
    ValidationExpectedInfo(modulesCount = 2, sourceRootsCount = 5, isAndroidProject = true).equalsSkipNullFields(summary).shouldBeTrue()
    // Once facetsCount is set, it is compared with the summary's facet count, and a mismatch makes
    // the result false.
    ValidationExpectedInfo(modulesCount = 2, facetsCount = 0).equalsSkipNullFields(summary).shouldBeFalse()
    // The check is one-sided. The full summary's counts are compared against the nulls of an info
    // that sets only modulesCount, so it fails.
    summary.equalsSkipNullFields(ValidationExpectedInfo(modulesCount = 2)).shouldBeFalse()
  }

  /**
   * Limited to Linux, where the Linux entry is the one for the running OS.
   */
  @Test
  @EnabledOnOs(OS.LINUX)
  fun `the running OS's expected info wins, then the Unknown one, and none that fits is an error`() {
    val mac = ValidationExpectedInfo(1, osType = OsType.MacOS)
    val linux = ValidationExpectedInfo(2, osType = OsType.Linux)
    val unknown = ValidationExpectedInfo(3)
    // Argument order does not matter: the Linux entry wins even though Unknown comes before it.
    getOsDependentValidationInfo(mac, unknown, linux) shouldBe linux
    getOsDependentValidationInfo(mac, unknown) shouldBe unknown
    // A Mac entry alone fits neither the running OS nor the Unknown fallback.
    shouldThrow<NoSuchElementException> { getOsDependentValidationInfo(mac) }
  }

  @Test
  fun `a validation reports every mismatch between the workspace model and JPS`() {
    writeJpsProject(dir, listOf(JpsModuleSpec("app"), JpsModuleSpec("lib")))
    val project = ProjectManagerEx.getInstance().openProject(dir)
    val context = PlaybackContext().also { it.project = project }
    // Removes app from the workspace model only. The project files still list it, so the JPS model
    // loaded below has both modules.
    runBlocking { RemoveModuleCommand("app", 0).execute(context).await() }
    val libFile = dir.resolve("lib/lib.iml")
    // Points lib's content root at lib/moved in the .iml, which loadJpsModel reads. The test
    // expects the workspace model to differ from JPS there.
    Files.writeString(libFile, Files.readString(libFile).replace("<content url=\"file://\$MODULE_DIR\$\">", "<content url=\"file://\$MODULE_DIR\$/moved\">"))

    val error = shouldThrow<AssertionError> {
      // Expects two modules while the storage holds one after the removal, so the summary check
      // fails too.
      WorkspaceStorageToJpsProjectValidator(project.storage, loadJpsModel(dir).project, ValidationExpectedInfo(modulesCount = 2)).validate()
    }
    error.message shouldContain "Entities summary: expected ValidationExpectedInfo(modulesCount=2"
    // The JPS names are the expected side of the name check and the storage's are the actual side.
    error.message shouldContain """expected:<["app", "lib"]> but was:<["lib"]>"""
    error.message shouldContain "$dir/lib/moved"
    // The test expects the dry run to report the same mismatches by returning false rather than
    // throwing.
    dryRunValidateWorkspaceStorageToJps(context, { project.storage }, ValidationExpectedInfo(modulesCount = 2)).shouldBeFalse()
    ProjectManagerEx.getInstance().closeAndDispose(project)
  }

  @Test
  fun `a scenario's failure rejects the start's promise with the validators' mismatches`() {
    writeJpsProject(dir, listOf(JpsModuleSpec("app")))
    val error = shouldThrow<AssertionError> {
      // The awaited promise is rejected with the scenario's own assertion error, unwrapped from
      // the reflective call, so shouldThrow sees an AssertionError.
      runScenario(dir, """jps.AddModulesJpsProxyTest#addModules [{"name": "b", "moduleTypeId": "JAVA_MODULE", "contentDirs": ["b"], "sourceDirs": []}]""")
    }
    error.message shouldContain "Only 1 root module expected in a project with path: $dir"
  }

  @Test
  fun `Wait gives up after its timeout, and an exception from the condition only means not yet`() {
    var calls = 0
    val error = shouldThrow<AssertionError> {
      // Every call throws, so the condition never holds. A 300 ms timeout with a 50 ms interval
      // leaves room for several calls.
      Wait.untilWithoutException(300.milliseconds, 50.milliseconds) { calls++; error("not yet") }
    }
    error.message shouldContain "wasn't met within 300ms"
    // The last exception thrown by the condition becomes the cause of the timeout failure.
    error.cause?.message shouldBe "not yet"
    (calls > 1).shouldBeTrue()
  }

  @Test
  fun `module names survive the command argument separator`() {
    // A space and a dot inside names show that only the separator splits the text.
    val names = listOf("first module", "second.module")
    writeJpsProject(dir, (names + "third").map { JpsModuleSpec(it) })
    val context = PlaybackContext().also { it.project = ProjectManagerEx.getInstance().openProject(dir) }
    // Unloads the two named modules while third stays loaded.
    runBlocking { SetUnloadedModulesCommand(names.joinWithCommandArgumentSeparator(), 0).execute(context).await() }
    ModuleManagerEx.getInstance(context.project).unloadedModuleDescriptions.map { it.name }.sorted() shouldBe names
    runBlocking {
      // Empty text loads every unloaded module again, so all three are loaded when the removal
      // runs.
      SetUnloadedModulesCommand("", 0).execute(context).await()
      RemoveModuleCommand(names.joinWithCommandArgumentSeparator(), 0).execute(context).await()
    }
    // Only third is left, which shows that both names came through the separator intact.
    context.project.storage.modules.map { it.name }.toList() shouldBe listOf("third")
    ProjectManagerEx.getInstance().closeAndDispose(context.project)
  }
}
