package uts.sdk.modules.uniMemorywarning

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSObject

open class AppTrimMemoryResult(var level: Number) : UTSObject()

/** The callbacks registered through onMemoryWarning. */
val listeners: MutableList<(res: AppTrimMemoryResult) -> Unit> = mutableListOf()

/** The first callback hands onAppTrimMemoryListener to the host, which calls it with the level. */
fun onMemoryWarning(callback: (res: AppTrimMemoryResult) -> Unit) {
    if (listeners.isEmpty()) {
        UTSAndroid.onAppTrimMemory(onAppTrimMemoryListener)
    }
    listeners.add(callback)
}
