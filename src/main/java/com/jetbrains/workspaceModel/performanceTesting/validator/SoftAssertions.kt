package com.jetbrains.workspaceModel.performanceTesting.validator

import io.kotest.assertions.assertSoftly
import io.kotest.assertions.withClue
import io.kotest.matchers.collections.shouldBeEmpty

/**
 * Runs [assertions] softly, so that every failure among them is reported under [clue].
 */
inline fun <T> softAssert(clue: String, assertions: () -> T): T = withClue(clue) { assertSoftly(assertions) }

/**
 * Asserts that no element matches [predicate]; [what] names such elements in the failure.
 */
fun <T> Sequence<T>.shouldNotHave(what: String, predicate: (T) -> Boolean) =
  withClue("Expected no $what") { filter(predicate).toList().shouldBeEmpty() }
