// Stand-in of the uni-app runtime (not served here): the page that a native module runs in.
package io.dcloud.feature.uniapp

import android.content.Context

/** Its context is the host activity. */
class UniSDKInstance(private val context: Context) {
    fun getContext(): Context = context
}
