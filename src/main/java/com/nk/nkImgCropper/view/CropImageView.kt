/*
 * Shows a bitmap fit-centred and keeps each detected label's quadrilateral in bitmap pixels. It
 * draws those quadrilaterals mapped through imageMatrix, lets a touch drag any corner, and crops
 * every region through SmartCropper. setScanKey and setAutoScanEnable only affect the next
 * setImageToCrops, which runs the scan. Dragging changes the stored point arrays in place, so a
 * later cropAllWithRegion crops with the edited corners.
 */
package com.nk.nkImgCropper.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Point
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ImageView

import com.nk.nkImgCropper.SmartCropper

/**
 * 显示图片及检测到的区域；拖动角点可调整区域，cropAllWithRegion 按当前角点裁剪每个区域
 */
class CropImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {

    /** One region's crop and its 4 corners in the image's pixels. */
    class CroppedRegion(val bitmap: Bitmap, val region: Array<Point>)

    /**
     * Passed unchanged to SmartCropper.scan; null is allowed.
     */
    private var scanKey: String? = null
    private var autoScan = true
    private var image: Bitmap? = null
    /**
     * Insertion-ordered, so cropAllWithRegion returns labels in the order the scan produced them.
     */
    private val regions = LinkedHashMap<String, Array<Point>>()
    /**
     * Points at one of the arrays stored in regions, not at a copy; dragCorner (0 to 3) is only
     * meaningful while this is non-null.
     */
    private var dragRegion: Array<Point>? = null
    private var dragCorner = -1

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4f
        color = 0xFF00E676.toInt()
    }
    private val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFF9100.toInt() }

    init {
        scaleType = ScaleType.FIT_CENTER
    }

    fun setScanKey(key: String?) {
        scanKey = key
    }

    fun setAutoScanEnable(enable: Boolean) {
        autoScan = enable
    }

    /** Shows the bitmap; with auto scan on, its regions are found anew. */
    fun setImageToCrops(bitmap: Bitmap) {
        image = bitmap
        regions.clear()
        if (autoScan) {
            // SmartCropper.scan dereferences its detector with !!, so buildImageDetector must have
            // run before any scan with auto scan on.
            for ((label, points) in SmartCropper.scan(bitmap, scanKey)) {
                // Copies each Point, so dragging never changes the arrays the detector returned.
                regions[label] = Array(points.size) { Point(points[it]) }
            }
        }
        setImageBitmap(bitmap)
    }

    fun cropAllWithRegion(): Map<String, CroppedRegion> {
        // Before any image is set there is nothing to crop, so the result is an empty map.
        val bitmap = image ?: return emptyMap()
        // The returned region is the live array, so its corners match the crop at this moment.
        return regions.mapValues { (_, points) -> CroppedRegion(SmartCropper.crop(bitmap, points), points) }
    }

    private fun toView(points: Array<Point>): FloatArray {
        // Flattens the corners to x0, y0, x1, y1 and so on; it assumes exactly 4 points.
        val xy = FloatArray(8) { (if (it % 2 == 0) points[it / 2].x else points[it / 2].y).toFloat() }
        // imageMatrix carries FIT_CENTER's scale and offset from bitmap pixels to view pixels.
        imageMatrix.mapPoints(xy)
        return xy
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (points in regions.values) {
            val xy = toView(points)
            for (i in 0 until 4) {
                // The modulo closes the outline: the edge from corner 3 goes back to corner 0.
                val j = (i + 1) % 4
                canvas.drawLine(xy[2 * i], xy[2 * i + 1], xy[2 * j], xy[2 * j + 1], linePaint)
            }
            for (i in 0 until 4) canvas.drawCircle(xy[2 * i], xy[2 * i + 1], HANDLE_RADIUS, handlePaint)
        }
    }

    /** A touch near a corner's handle drags that corner, kept inside the image. */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val bitmap = image ?: return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dragRegion = null
                for (points in regions.values) {
                    val xy = toView(points)
                    for (i in 0 until 4) {
                        // Later matches overwrite earlier ones, so when handles overlap, the last
                        // matching corner of the last matching region is dragged.
                        if (Math.hypot((xy[2 * i] - event.x).toDouble(), (xy[2 * i + 1] - event.y).toDouble()) <= TOUCH_RADIUS) {
                            dragRegion = points
                            dragCorner = i
                        }
                    }
                }
                // Returning false on a miss means this view gets no further events of that
                // gesture.
                return dragRegion != null
            }
            MotionEvent.ACTION_MOVE -> {
                val points = dragRegion ?: return false
                val xy = floatArrayOf(event.x, event.y)
                // The inverted matrix maps the touch back to bitmap pixels. For example, with
                // scale 0.5 and no offset, a touch at (550, 400) lands on (1100, 800).
                Matrix().also { imageMatrix.invert(it) }.mapPoints(xy)
                // Clamping allows 0 through width and 0 through height, one past the last pixel.
                points[dragCorner].set(xy[0].toInt().coerceIn(0, bitmap.width), xy[1].toInt().coerceIn(0, bitmap.height))
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragRegion = null
        }
        return true
    }

    companion object {
        private const val HANDLE_RADIUS = 16f
        /**
         * Measured in view pixels: a touch counts up to 48 from a corner, three times the drawn
         * handle's radius.
         */
        private const val TOUCH_RADIUS = 48.0
    }
}
