package com.jetbrains.workspaceModel.performanceTesting.executor

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue

/**
 * What a scenario is called with: the payload is the text after the test's name, empty if there is none.
 */
class TestExecutorParameters(val payload: String) {
  /**
   * Reads the payload as JSON; fields the JSON leaves out take their Kotlin defaults.
   */
  inline fun <reified T> deserializePayloadFromJson(): T = jacksonObjectMapper().readValue(payload)
}
