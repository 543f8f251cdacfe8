/*
 * Test templates that import a project, remove modules with a remove-module command, and check
 * that the workspace model and the JPS project agree with expected entity counts. The
 * single-module template snapshots counts and the module's facets, libraries, content roots and
 * source roots before removal, derives the expected counts, waits for storage to reach them, then
 * asserts those entities are gone. The all-modules template removes every non-excluded module in
 * one command. Both end by executing the exit command, so each must be a test's final step.
 */
package com.jetbrains.workspaceModel.performanceTesting.tests.template

import com.intellij.openapi.ui.playback.PlaybackContext
import com.intellij.workspaceModel.storage.bridgeEntities.getModuleLibraries
import com.jetbrains.performancePlugin.commands.ExitAppCommand
import com.jetbrains.workspaceModel.performanceTesting.command.RemoveModuleCommand
import com.jetbrains.workspaceModel.performanceTesting.command.SaveDocumentsAndSettingsCommand
import com.jetbrains.workspaceModel.performanceTesting.executor.EmptyCommandExecutor
import com.jetbrains.workspaceModel.performanceTesting.extension.contentRoots
import com.jetbrains.workspaceModel.performanceTesting.extension.entitiesSummary
import com.jetbrains.workspaceModel.performanceTesting.extension.facets
import com.jetbrains.workspaceModel.performanceTesting.extension.modules
import com.jetbrains.workspaceModel.performanceTesting.extension.sourceRoots
import com.jetbrains.workspaceModel.performanceTesting.extension.joinWithCommandArgumentSeparator
import com.jetbrains.workspaceModel.performanceTesting.helpers.awaiters.waitUntilChangesFlushedToWorkspaceModel
import com.jetbrains.workspaceModel.performanceTesting.helpers.awaiters.waitUntilStorageSatisfiesCondition
import com.jetbrains.workspaceModel.performanceTesting.helpers.shortcuts.storage
import com.jetbrains.workspaceModel.performanceTesting.tests.PlaybackHolder
import com.jetbrains.workspaceModel.performanceTesting.validator.ValidationExpectedInfo
import com.jetbrains.workspaceModel.performanceTesting.validator.getOsDependentValidationInfo
import com.jetbrains.workspaceModel.performanceTesting.validator.shouldNotHave
import com.jetbrains.workspaceModel.performanceTesting.validator.softAssert
import com.jetbrains.workspaceModel.performanceTesting.validator.validateWorkspaceModelToJpsProject
import io.kotest.matchers.sequences.shouldBeEmpty
import io.kotest.matchers.sequences.shouldNotBeEmpty
import kotlinx.coroutines.runBlocking
import org.jetbrains.concurrency.await

open class RemoveModulesTestTemplate(context: PlaybackContext) : PlaybackHolder(context) {
    /**
     * Removes one module that must have facets, content roots and source roots, so every kind of
     * attached entity is covered.
     */
    protected fun removeModuleWithFacetTestTemplate(moduleNameToRemove: String,
                                                    diffInfo: ValidationExpectedInfo,
                                                    importProjectAction: () -> Unit) {
        // Both counts are later dereferenced with !!, so the checks fail fast before any project
        // is imported.
        require(diffInfo.modulesCount != null) { "Expected diff modules number should not be null" }
        require(diffInfo.facetsCount != null) { "Expected diff facets number should not be null" }

        importProjectAction()
        // Blocks until the import has produced the module, since the single call below throws on
        // zero matches.
        context.project.waitUntilStorageSatisfiesCondition { storage -> storage.modules.any { module -> module.name == moduleNameToRemove } }

        var workspaceStorage = context.project.storage
        val currentEntitiesInfo = workspaceStorage.entitiesSummary
        // Throws if several modules share the name as well as if none does.
        val moduleToRemove = workspaceStorage.modules.single { it.name == moduleNameToRemove }
        workspaceStorage.facets.filter { it.module == moduleToRemove }.shouldNotBeEmpty()
        // Collected before removal because afterwards the module's roots are no longer in storage.
        // Example: with 5 content roots of which 2 belong to the module and hold 3 source roots,
        // the expected content root count is 3 and the source root count drops by 3; counts that
        // are null stay null.
        val contentRootsOfRemovedModule = workspaceStorage.contentRoots.filter { it.module == moduleToRemove }

        // Entity counts expected once the module and everything attached to it are gone
        val expectedValidationInfo = currentEntitiesInfo.copy(
                modulesCount = currentEntitiesInfo.modulesCount!! - diffInfo.modulesCount!!,
                facetsCount = currentEntitiesInfo.facetsCount!! - diffInfo.facetsCount!!,
                allLibrariesCount = currentEntitiesInfo.allLibrariesCount!! - moduleToRemove.getModuleLibraries(workspaceStorage).count(),
                contentRootsCount = currentEntitiesInfo.contentRootsCount?.let { it - contentRootsOfRemovedModule.count() },
                sourceRootsCount = currentEntitiesInfo.sourceRootsCount?.let { it - contentRootsOfRemovedModule.flatMap { root -> root.sourceRoots }.count() })
        // These checks are placed after the expected counts are derived.
        contentRootsOfRemovedModule.shouldNotBeEmpty()
        workspaceStorage.sourceRoots.filter { it.contentRoot.module == moduleToRemove }.shouldNotBeEmpty()

        // runBlocking waits for the command's promise, so removal has completed before saving.
        runBlocking { RemoveModuleCommand(moduleNameToRemove, 0).execute(context).await() }

        // The executor is kept so the same instance runs the exit command at the end.
        val executor = EmptyCommandExecutor(context).apply { execute<SaveDocumentsAndSettingsCommand>() }

        // Waits until storage counts match the derived expectation, so the assertions below see
        // the post-removal state.
        waitUntilChangesFlushedToWorkspaceModel(context.project, expectedValidationInfo)
        // Re-read because the earlier reference holds the snapshot from before removal.
        workspaceStorage = context.project.storage

        softAssert("Removed module and it's entities should not be present in workspace storage") {
            workspaceStorage.apply {
                modules.shouldNotHave(moduleNameToRemove) { it.name == moduleNameToRemove }

                // Uses the entity captured before removal, checked against the new storage.
                moduleToRemove.getModuleLibraries(this).shouldBeEmpty()

                facets.shouldNotHave("facets for module $moduleNameToRemove") { facet -> facet.module.name == moduleNameToRemove }
                contentRoots.shouldNotHave("content roots for module $moduleNameToRemove") { contentRoot -> contentRoot.module.name == moduleNameToRemove }
                sourceRoots.shouldNotHave("source roots for module $moduleNameToRemove") { sourceRoot -> sourceRoot.contentRoot.module.name == moduleNameToRemove }
            }
        }

        // Confirms the saved JPS project reflects the same reduced counts.
        validateWorkspaceModelToJpsProject(context, expectedValidationInfo)

        executor.execute<ExitAppCommand>()
    }

    protected fun removeAllModulesTestTemplate(validationExpectedInfo: Array<ValidationExpectedInfo>,
                                               excludedModules: List<String> = emptyList(),
                                               importProjectAction: () -> Unit) {
        // Picks from the array the expected info that matches the current OS.
        val osRelatedExpectedInfo = getOsDependentValidationInfo(*validationExpectedInfo)

        // Only the module count is required here; other counts may be null.
        require(osRelatedExpectedInfo.modulesCount != null) { "Expected modules number should not be null" }
        importProjectAction()

        // Receives the whole array rather than the OS-specific pick, and waits for the imported
        // state.
        waitUntilChangesFlushedToWorkspaceModel(context.project, *validationExpectedInfo)
        val workspaceStorage = context.project.storage
        // Names listed in excludedModules are kept in the project.
        val allModules = workspaceStorage.modules.map { it.name }.filterNot { excludedModules.contains(it) }.toList()
        // All names are joined into one argument so a single command removes them together.
        runBlocking { RemoveModuleCommand(allModules.joinWithCommandArgumentSeparator(), 0).execute(context).await() }

        validateWorkspaceModelToJpsProject(context, *validationExpectedInfo)

        EmptyCommandExecutor(context).execute<ExitAppCommand>()
    }
}
