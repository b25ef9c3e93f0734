// Stand-in of the uni-app runtime (not served here): the base of native modules. The host
// activity sets mUniSDKInstance and hands its activity and permission results on.
package io.dcloud.feature.uniapp.common

import android.content.Intent
import io.dcloud.feature.uniapp.UniSDKInstance

open class UniModule {
    @JvmField
    var mUniSDKInstance: UniSDKInstance? = null

    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    open fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {}
}
