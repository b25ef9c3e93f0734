/*
 * Options for an image crop call: source image path, required crop-box width and height, optional
 * scanKey, and success, fail and complete callbacks taking an untyped result.
 */
package uts.sdk.modules.nkImgSmartCropper

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class croOptions (
    /** 需要裁剪的原图路径 */
    @JsonNotNull var imgPath: String,
    /** 裁剪框的宽度（必填） */
    @JsonNotNull var width: Number,
    /** 裁剪框的高度（必填） */
    @JsonNotNull var height: Number,
    /** 扫描 key（可选） */
    var scanKey: String? = null,
    /** 接口调用成功的回调函数 */
    var success: ((res: Any) -> Unit)? = null,
    /** 接口调用失败的回调函数 */
    var fail: ((res: Any) -> Unit)? = null,
    /** 接口调用结束的回调函数（调用成功、失败都会执行） */
    var complete: ((res: Any) -> Unit)? = null
) : UTSObject() {
}
