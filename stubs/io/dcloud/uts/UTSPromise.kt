// Stand-in of the uni-app runtime (not served here): UTSPromise and the calls that wrap it,
// built on kotlinx-coroutines.
package io.dcloud.uts

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Runs the executor at once; a throw from it rejects the promise. */
class UTSPromise<T>(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) {
    internal val deferred = CompletableDeferred<T>()

    init {
        try {
            executor({ deferred.complete(it) }, { deferred.completeExceptionally(it as? Throwable ?: Exception(it.toString())) })
        } catch (e: Throwable) {
            deferred.completeExceptionally(e)
        }
    }
}

suspend fun <T> await(promise: UTSPromise<T>): T = promise.deferred.await()

/** The block starts on the calling thread and runs there until its first suspension. */
fun <T> wrapUTSPromise(block: suspend () -> T): UTSPromise<T> = UTSPromise { resolve, reject ->
    CoroutineScope(Dispatchers.Unconfined).launch {
        try {
            resolve(block())
        } catch (e: Throwable) {
            reject(e)
        }
    }
}

fun <T> UTSPromise<T>.toDeferred(): Deferred<T> = deferred
