// Stand-in of the uni-app runtime (not served here): a script callback handed to a module.
package io.dcloud.feature.uniapp.bridge

fun interface UniJSCallback {
    fun invoke(data: Any?)
}
