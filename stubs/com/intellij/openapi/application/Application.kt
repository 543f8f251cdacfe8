// Stand-in for the host IDE: the system folder and write actions.
package com.intellij.openapi.application

object PathManager {
  fun getSystemPath(): String =
    System.getProperty("idea.system.path") ?: "${System.getProperty("java.io.tmpdir")}/workspace-model-performance-testing/system"
}

fun interface ThrowableRunnable<E : Throwable> {
  fun run()
}

object WriteAction {
  /** Runs [action] on the calling thread; the only caller already runs on the write thread. */
  fun <E : Throwable> runAndWait(action: ThrowableRunnable<E>) = action.run()
}
