/*
 * Exposes the cropper to scripts in two ways. The callback form starts an interactive crop through
 * NativeCode and passes the result string to success and complete. The promise form detects and
 * crops a region without interaction and resolves to a JSON string. The ByJs functions adapt
 * JSON-object options and Deferred to these.
 */
package uts.sdk.modules.nkImgSmartCropper

import android.app.Activity

import com.nk.nkImgCropper.ImageCropper

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.await
import io.dcloud.uts.console
import io.dcloud.uts.toDeferred
import io.dcloud.uts.wrapUTSPromise

import kotlinx.coroutines.Deferred

val startCropper: StartCropper = fun(options: croOptions) { 
    try {
        // 打印参数，便于调试
        val widthVal = options.width?.toInt() ?: 1024
        val heightVal = options.height?.toInt() ?: 1024
        val scanKey = options.scanKey ?: ""
        // 如果 scanKey 为空字符串，则使用 "null"
        val key = if (scanKey == "") { 
            "null"
        } else { 
            scanKey
        }
        console.log("124100111", widthVal, heightVal)
    
        // An early exit in NativeCode answers at once; then no result listener is registered.
        var answered = false
        // 调用原生代码
        NativeCode.getCropperResult(
            options.imgPath,
            widthVal,
            heightVal,
            key
        ) { result ->
            answered = true
            console.log("1241241", result)
            options.success?.invoke(result)
            options.complete?.invoke(result)
        }
    
        // 将裁剪页面的返回结果转交给 ImageCropper
        if (!answered) UTSAndroid.onAppActivityResult { requestCode, resultCode, data ->
            if (requestCode == ImageCropper.REQUEST_CODE_CROP && resultCode == Activity.RESULT_OK) {
                ImageCropper.onActivityResult(requestCode, resultCode, data)
            }
        }
    } catch (error: Throwable) { 
        options.fail?.invoke(error)
        options.complete?.invoke(error)
    }
}

val getCropperWithkey: GetCropperWithkey = fun(path: String, key: String): UTSPromise<String> { 
    return wrapUTSPromise(suspend w@{
        try {
            // NativeCode's JSON is resolved straight away, and any failure lands in the catch,
            // which yields "{}" instead of rejecting.
            val result = await(UTSPromise<String>({ resolve, _ ->
                resolve(NativeCode.getCropperResultWithKey(path, key))
            }))
            console.log("getCropperWithkey", result)
            return@w result
        } catch (error: Throwable) { 
            console.error("获取裁剪结果失败:", error)
            return@w "{}"
        }
    })
}

fun startCropperByJs(options: croOptionsJSONObject) {
    startCropper(croOptions(
        imgPath = options.imgPath,
        width = options.width,
        height = options.height,
        scanKey = options.scanKey,
        success = fun(res: Any) {
            options.success?.invoke(res)
        },
        fail = fun(res: Any) {
            options.fail?.invoke(res)
        },
        complete = fun(res: Any) {
            options.complete?.invoke(res)
        }
    ))
}

suspend fun getCropperWithkeyByJs(path: String, key: String): Deferred<String> {
    return getCropperWithkey(path, key).toDeferred()
}
