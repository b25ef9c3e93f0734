// Stand-in of the uni-app runtime's host activity (not served here): UTSAndroid.getUniActivity()
// returns it; it hands its activity results to the UTSAndroid listeners and to the modules that it
// hosts, its permission results to those modules, and its trim-memory level to UTSAndroid.
package io.dcloud.uniapp

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.common.UniModule
import io.dcloud.uts.UTSAndroid

open class HostActivity : FragmentActivity() {
    private val modules = mutableListOf<UniModule>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UTSAndroid.host = this
    }

    fun <T : UniModule> addModule(module: T): T {
        module.mUniSDKInstance = UniSDKInstance(this)
        modules.add(module)
        return module
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        UTSAndroid.dispatchActivityResult(requestCode, resultCode, data)
        modules.forEach { it.onActivityResult(requestCode, resultCode, data) }
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        modules.forEach { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        UTSAndroid.dispatchTrimMemory(level)
    }
}
