package com.nk.nkImgCropper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Point

/**
 * 区域检测与裁剪：scan 通过 YoloDetector 找出各标签的四个角点，crop 把四边形裁成正放的图片
 */
object SmartCropper {
    private var detector: YoloDetector? = null

    /** Creates the one YoloDetector; later calls keep it. */
    fun buildImageDetector(context: Context) {
        if (detector == null) {
            detector = YoloDetector(context.applicationContext)
        }
    }

    /** label -> 4 corners (top-left, top-right, bottom-right, bottom-left) in the bitmap's pixels. */
    fun scan(bitmap: Bitmap, key: String?): Map<String, Array<Point>> = detector!!.detect(bitmap, key)

    /**
     * Maps the quadrilateral onto an upright rectangle whose sides are the longer of each pair of
     * opposite sides. Without 4 points the whole image is returned.
     */
    fun crop(bitmap: Bitmap, points: Array<Point>?): Bitmap {
        if (points == null || points.size != 4) return bitmap
        val (tl, tr, br, bl) = points
        val width = maxOf(distance(tl, tr), distance(bl, br)).coerceAtLeast(1)
        val height = maxOf(distance(tl, bl), distance(tr, br)).coerceAtLeast(1)
        val src = points.flatMap { listOf(it.x.toFloat(), it.y.toFloat()) }.toFloatArray()
        val dst = floatArrayOf(0f, 0f, width.toFloat(), 0f, width.toFloat(), height.toFloat(), 0f, height.toFloat())
        val matrix = Matrix().apply { setPolyToPoly(src, 0, dst, 0, 4) }
        val out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        Canvas(out).drawBitmap(bitmap, matrix, Paint(Paint.FILTER_BITMAP_FLAG))
        return out
    }

    private fun distance(a: Point, b: Point): Int = Math.round(Math.hypot((a.x - b.x).toDouble(), (a.y - b.y).toDouble())).toInt()
}
