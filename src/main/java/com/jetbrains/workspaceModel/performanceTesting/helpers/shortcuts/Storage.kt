/*
 * Shortcut to the project's current workspace model snapshot. Every call reads it anew, so reads
 * taken before and after a model update can differ.
 */
package com.jetbrains.workspaceModel.performanceTesting.helpers.shortcuts

import com.intellij.openapi.project.Project
import com.intellij.workspaceModel.ide.WorkspaceModel
import com.intellij.workspaceModel.storage.WorkspaceEntityStorage

/**
 * The current snapshot of the project's workspace model.
 */
fun Project.getStorage(): WorkspaceEntityStorage = WorkspaceModel.getInstance(this).entityStorage.current

/**
 * Renamed so the getter does not clash with getStorage(Project) on the JVM.
 */
@get:JvmName("storage")
val Project.storage get() = getStorage()
