package com.jetbrains.workspaceModel.performanceTesting.extension

/**
 * Separates the arguments that one command text holds, such as module names.
 */
const val COMMAND_ARGUMENT_SEPARATOR = "|"

/**
 * A name that holds the separator can't round-trip: "a|b" splits back into two arguments, and
 * empty names vanish.
 */
fun List<String>.joinWithCommandArgumentSeparator() = joinToString(COMMAND_ARGUMENT_SEPARATOR)

/**
 * The arguments that [joinWithCommandArgumentSeparator] joined; an empty text holds none.
 */
fun String.splitByCommandArgumentSeparator() = split(COMMAND_ARGUMENT_SEPARATOR).filter { it.isNotEmpty() }
