package uts.sdk.modules.nkImgSmartCropper

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * croOptions的 UTSJSONObject 实现
 */
@Suppress("invalid_override_of_final_member", "MUST_BE_INITIALIZED_OR_FINAL_OR_ABSTRACT", "MUST_BE_INITIALIZED_OR_BE_ABSTRACT")
open class croOptionsJSONObject() : UTSJSONObject() {
    /** 需要裁剪的原图路径 */
    open lateinit var imgPath: String
    /** 裁剪框的宽度（必填） */
    open lateinit var width: Number
    /** 裁剪框的高度（必填） */
    open lateinit var height: Number
    /** 扫描 key（可选） */
    var scanKey: String? = null
    /** 接口调用成功的回调函数 */
    var success: UTSCallback? = null
    /** 接口调用失败的回调函数 */
    var fail: UTSCallback? = null
    /** 接口调用结束的回调函数（调用成功、失败都会执行） */
    var complete: UTSCallback? = null
}
