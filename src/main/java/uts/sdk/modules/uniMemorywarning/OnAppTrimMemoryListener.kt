/*
 * Wraps each trim-memory value in an AppTrimMemoryResult and passes it to every entry in
 * listeners.
 */
package uts.sdk.modules.uniMemorywarning

val onAppTrimMemoryListener: (Number) -> Unit = { ret: Number ->
    listeners.forEach { listener ->
       listener.invoke(AppTrimMemoryResult(ret))
    }
}
