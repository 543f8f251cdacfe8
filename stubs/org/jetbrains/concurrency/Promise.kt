// Stand-in for the host IDE: its promises, written over CompletableFuture.
package org.jetbrains.concurrency

import java.util.concurrent.CompletableFuture
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Unlike the platform's Promise, which is an interface, this is an abstract class that holds a
 * CompletableFuture.
 */
abstract class Promise<T> internal constructor() {
  internal val future = CompletableFuture<T>()
}

class AsyncPromise<T> : Promise<T>() {
  fun setResult(result: T) {
    future.complete(result)
  }

  fun setError(error: Throwable) {
    future.completeExceptionally(error)
  }
}

object Promises {
  fun <T> resolvedPromise(result: T): Promise<T> = AsyncPromise<T>().apply { setResult(result) }

  suspend fun <T> await(promise: Promise<T>) = promise.await()
}

suspend fun <T> Promise<T>.await(): T = suspendCancellableCoroutine { continuation ->
  future.whenComplete { result, error ->
    if (error == null) continuation.resume(result) else continuation.resumeWithException(error)
  }
}
