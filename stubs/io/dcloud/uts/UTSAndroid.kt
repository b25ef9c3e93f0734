// Stand-in of the uni-app runtime (not served here; on a device the host provides it): the
// members of UTSAndroid that the plugins call, doing the host's work.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

object UTSAndroid {
    /** Set by the host activity (io.dcloud.uniapp.HostActivity) when it is created. */
    internal var host: Activity? = null
    private val resultListeners = CopyOnWriteArrayList<(Int, Int, Intent?) -> Unit>()
    private val trimMemoryListeners = CopyOnWriteArrayList<(Number) -> Unit>()

    fun getUniActivity(): Activity? = host

    fun getAppContext(): Context? = host?.applicationContext

    fun getAppCachePath(): String? = getAppContext()?.let { File(it.cacheDir, "uni-app").path + "/" }

    fun onAppActivityResult(callback: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
        resultListeners.add(callback)
    }

    /** Without a callback, every activity result listener is removed. */
    fun offAppActivityResult(callback: ((Int, Int, Intent?) -> Unit)? = null) {
        if (callback == null) resultListeners.clear() else resultListeners.remove(callback)
    }

    fun onAppTrimMemory(callback: (level: Number) -> Unit) {
        trimMemoryListeners.add(callback)
    }

    internal fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        resultListeners.forEach { it(requestCode, resultCode, data) }
    }

    internal fun dispatchTrimMemory(level: Int) {
        trimMemoryListeners.forEach { it(level) }
    }
}
