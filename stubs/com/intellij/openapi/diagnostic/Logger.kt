// Stand-in for the host IDE: its logger, written over java.util.logging.
package com.intellij.openapi.diagnostic

class Logger private constructor(private val logger: java.util.logging.Logger) {
  fun info(message: String) = logger.info(message)

  fun warn(message: String, error: Throwable? = null) = logger.log(java.util.logging.Level.WARNING, message, error)

  companion object {
    fun getInstance(category: String) = Logger(java.util.logging.Logger.getLogger(category))

    fun getInstance(category: Class<*>) = getInstance(category.name)
  }
}
