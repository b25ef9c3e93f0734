/*
 * Launches CropActivity with the image path, target size, cache directory and scan key, and hands
 * back a Task that is completed later with CropActivity's JSON string. The host activity must
 * forward its onActivityResult to ImageCropper.onActivityResult. That call runs the callback
 * stored under the request code, which completes the Task and removes itself. Because the request
 * code is fixed, a second process call made before the first returns replaces the pending
 * callback.
 */
package com.nk.nkImgCropper

import android.app.Activity
import android.content.Intent

/**
 * 图片裁剪接口，负责提供图片裁剪功能的主要接口。
 */
object ImageCropper {

    const val REQUEST_CODE_CROP = 1001

    // 存储 requestCode 到回调的映射
    internal val resultCallbacks: MutableMap<Int, (Int, Intent?) -> Unit> = mutableMapOf()

    /**
     * 启动图片裁剪功能。
     * @param activity 当前活动（用于启动 Activity）
     * @param imgPath 图片文件路径
     * @param width 裁剪后宽度（像素）
     * @param height 裁剪后高度（像素）
     * @param cachePath 缓存文件目录路径
     * @return Task，用于异步获取裁剪结果
     */
    fun process(
        activity: Activity,
        imgPath: String,
        width: Int,
        height: Int,
        cachePath: String,
        scanKey: String = ""
    ): Task<String> {
        // 创建 Task
        val task = Task.create<String>(activity)

        try {
            // 创建 Intent，传递参数
            val intent = Intent(activity, CropActivity::class.java).apply {
                putExtra(CropActivity.EXTRA_IMG_PATH, imgPath)
                putExtra(CropActivity.EXTRA_CACHE_PATH, cachePath)
                putExtra(CropActivity.EXTRA_IMG_WIDTH, width)
                putExtra(CropActivity.EXTRA_IMG_HEIGHT, height)
                putExtra(CropActivity.EXTRA_SCAN_KEY, scanKey)
            }

            // 注册结果回调
            resultCallbacks[REQUEST_CODE_CROP] = { resultCode, data ->
                handleResult(activity, resultCode, data, task)
                resultCallbacks.remove(REQUEST_CODE_CROP) // 清理回调
            }

            // 启动 Activity
            activity.startActivityForResult(intent, REQUEST_CODE_CROP)
        } catch (e: Exception) {
            // If building the Intent or launching fails, the Task fails at once instead of waiting
            // for a result.
            task.completeWithFailure(e)
        }

        return task
    }

    /**
     * 处理 Activity 的 onActivityResult
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results with request codes that have no callback are ignored.
        resultCallbacks[requestCode]?.invoke(resultCode, data)
    }

    /**
     * 处理裁剪结果
     */
    private fun handleResult(
        activity: Activity,
        resultCode: Int,
        data: Intent?,
        task: Task<String>
    ) {
        // Only RESULT_OK with a non-null extra succeeds. Back, no detected region and an invalid
        // path all arrive here as non-OK results and fail the Task.
        if (resultCode == Activity.RESULT_OK) {
            val croppedUri = data?.getStringExtra(CropActivity.EXTRA_CROPPED_URI)
            if (croppedUri != null) {
                task.completeWithSuccess(croppedUri)
            } else {
                task.completeWithFailure(
                    Exception("No cropped image URI returned")
                )
            }
        } else {
            task.completeWithFailure(
                Exception("Crop canceled or failed")
            )
        }
    }
}
