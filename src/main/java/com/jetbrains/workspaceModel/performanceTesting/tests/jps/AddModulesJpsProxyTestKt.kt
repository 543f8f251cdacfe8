package com.jetbrains.workspaceModel.performanceTesting.tests.jps

import com.intellij.openapi.diagnostic.Logger

/**
 * Logger category is the test class name, so output groups under it.
 */
private val LOG: Logger = Logger.getInstance(AddModulesJpsProxyTest::class.java)
