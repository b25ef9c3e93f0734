// Stand-in of the uni-app runtime (not served here): marks a module method that scripts call.
package io.dcloud.feature.uniapp.annotation

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class UniJSMethod(val uiThread: Boolean = true)
