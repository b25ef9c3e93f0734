/*
 * Drives ImageCropper.process through CropActivity and back under Robolectric. Flow starts the
 * task from a plain activity, builds the crop screen from the intent it asked for, and press hands
 * that screen's result to ImageCropper.onActivityResult as the system would. The tests check the
 * JSON of crops the task resolves with, rotation and restore, corner dragging, the failure
 * messages, the application's temp bitmap, a missing path and the demo buttons.
 */
package com.nk.nkImgCropper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import com.nk.nkImgCropper.view.CropImageView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CropScreenTest {
    /**
     * The same folder Flow passes as the output directory, so returned uris must start with it.
     */
    private val cacheDir = File(RuntimeEnvironment.getApplication().cacheDir, "crops").path

    /**
     * Writes the bitmap as a lossless PNG temp file and returns its path.
     */
    private fun imageFile(bitmap: Bitmap): String = File.createTempFile("page", ".png").apply {
        FileOutputStream(this).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }.path

    /** Starts ImageCropper.process from a caller and opens the crop screen it asks for. */
    private class Flow(path: String) {
        val caller: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val outcome = CompletableFuture<String>()
        /**
         * Asks for 400x400 output; the task's success or failure completes outcome as one string.
         */
        val task = ImageCropper.process(caller, path, 400, 400, File(caller.cacheDir, "crops").path)
            .addOnSuccessListener { outcome.complete(it) }
            .addOnFailureListener { outcome.complete("failed: " + it.message) }
        /**
         * process must already have started the crop screen for a result, or this is null and the
         * test fails here.
         */
        val started: Intent = shadowOf(caller).nextStartedActivityForResult.intent
        val screen: CropActivity = Robolectric.buildActivity(CropActivity::class.java, started).setup().get()
        val view: CropImageView = screen.findViewById(R.id.iv_crop)!!

        fun press(id: Int): String {
            screen.findViewById<View>(id)!!.performClick()
            val shadow = shadowOf(screen)
            assertTrue(screen.isFinishing)
            // Stands in for the system by calling onActivityResult directly with the crop request
            // code.
            ImageCropper.onActivityResult(ImageCropper.REQUEST_CODE_CROP, shadow.resultCode, shadow.resultIntent)
            // Failures arrive as "failed: " plus the message, so one future carries both outcomes.
            return outcome.get(10, TimeUnit.SECONDS)
        }

        /**
         * getValue throws when no "body" region exists.
         */
        fun body(): List<Point> = view.cropAllWithRegion().getValue("body").region.toList()
    }

    /**
     * Pairs each point with the next (x, y) in expected, allowing 3 pixels either way; zip stops
     * at the shorter list.
     */
    private fun near(points: List<Point>, vararg expected: Int) = points.zip(expected.toList().chunked(2)).forEach { (p, e) ->
        assertTrue("$points", Math.abs(p.x - e[0]) <= 3 && Math.abs(p.y - e[1]) <= 3)
    }

    @Test
    fun confirmReturnsEachRegionAsAScaledJpeg() {
        val flow = Flow(imageFile(page()))
        val json = JSONObject(flow.press(R.id.btn_confirm))
        // The four labels the detector reports for this page.
        assertEquals(setOf("top_small", "top_large", "body", "top"), json.keys().asSequence().toSet())
        val body = json.getJSONObject("body")
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(body.getString("uri"), bounds)
        assertTrue(body.getString("uri").startsWith(cacheDir))
        // The body region is 600x300 in the image, so scaling it to width 400 gives a height of
        // about 200.
        assertEquals(400, bounds.outWidth)
        assertTrue(bounds.outHeight in 195..205)
        val region = body.getJSONArray("region")
        // Regions are reported in the original image's pixels, not the scaled output's.
        near((0 until 4).map { Point(region.getJSONArray(it).getInt(0), region.getJSONArray(it).getInt(1)) },
            300, 200, 900, 200, 900, 500, 300, 500)
    }

    @Test
    fun rotateTurnsTheImageOnScreenAndOriginalRestoresIt() {
        val flow = Flow(imageFile(page()))
        flow.screen.findViewById<LinearLayout>(R.id.btn_rotate)!!.performClick()
        // After one rotate, the body's width and height swap: 600x300 becomes 300x600.
        near(flow.body(), 400, 300, 700, 300, 700, 900, 400, 900)
        flow.screen.findViewById<LinearLayout>(R.id.btn_original)!!.performClick()
        // Original restores the unrotated corners.
        near(flow.body(), 300, 200, 900, 200, 900, 500, 300, 500)
        flow.screen.findViewById<LinearLayout>(R.id.btn_rotate)!!.performClick()
        near(flow.body(), 400, 300, 700, 300, 700, 900, 400, 900)
        val region = JSONObject(flow.press(R.id.btn_confirm)).getJSONObject("body").getJSONArray("region")
        // Confirming after a rotate reports the rotated corners, so the first x is about 400.
        assertEquals(400.0, region.getJSONArray(0).getDouble(0), 3.0)
    }

    @Test
    fun draggingACornerChangesThatRegionsCrop() {
        val flow = Flow(imageFile(page()))
        // Running the main looper lets layout set imageMatrix before image points are mapped to
        // the screen.
        shadowOf(Looper.getMainLooper()).idle()
        val before = flow.view.cropAllWithRegion().getValue("body").bitmap
        val corner = floatArrayOf(900f, 500f).also { flow.view.imageMatrix.mapPoints(it) }
        // Both points are in image pixels: the bottom-right corner (900, 500) is dragged to (1100,
        // 800), mapped to view coordinates for the touch events.
        val to = floatArrayOf(1100f, 800f).also { flow.view.imageMatrix.mapPoints(it) }
        val now = SystemClock.uptimeMillis()
        // DOWN, MOVE and UP share one timestamp; MOVE and UP land on the target.
        for ((action, xy) in listOf(MotionEvent.ACTION_DOWN to corner, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to)) {
            flow.view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, xy[0], xy[1], 0))
        }
        // The stand-in model gives every label the same box, so one of the four is dragged.
        val after = flow.view.cropAllWithRegion().values.single { it.region[2].x > 1000 }
        near(listOf(after.region[2]), 1100, 800)
        // The bottom-right corner moved 300 pixels down, so the crop's height differs.
        assertNotEquals(before.height, after.bitmap.height)
    }

    @Test
    fun backNoDataOrNoRegionFailsTheTask() {
        // Back finishes the screen with a result that fails the task with the canceled message.
        assertEquals("failed: Crop canceled or failed", Flow(imageFile(page())).press(R.id.btn_back))
        val noData = Flow(imageFile(page()))
        // RESULT_OK without data fails with its own message; this flow's screen is never pressed.
        ImageCropper.onActivityResult(ImageCropper.REQUEST_CODE_CROP, Activity.RESULT_OK, null)
        assertEquals("failed: No cropped image URI returned", noData.outcome.get(10, TimeUnit.SECONDS))
        // A light page gives no regions, and confirming with none fails with the same message as
        // back.
        val blank = Flow(imageFile(page(dark = false)))
        assertTrue(blank.view.cropAllWithRegion().isEmpty())
        assertEquals("failed: Crop canceled or failed", blank.press(R.id.btn_confirm))
    }

    @Test
    fun theApplicationClearsItsTempBitmapOnce() {
        val app = RuntimeEnvironment.getApplication() as NKApplication
        val bitmap = page()
        app.tempCroppedBitmap = bitmap
        app.clearTempBitmap()
        assertTrue(bitmap.isRecycled && app.tempCroppedBitmap == null)
        // A second clear with nothing held must not throw.
        app.clearTempBitmap()
    }

    @Test
    fun aMissingImagePathShowsItsToastAndCloses() {
        // An intent without an image path closes the screen right after its toast.
        val screen = Robolectric.buildActivity(CropActivity::class.java, Intent()).setup().get()
        assertEquals("Invalid image path", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun demoButtonsOpenTheCropScreenAndLogTheOutcome() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val layout = main.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as LinearLayout
        val buttons = (0 until layout.childCount).map { layout.getChildAt(it) as Button }
        assertEquals(4, buttons.size)
        // The third of the four demo buttons, expected to ask for 400 pixels of width.
        buttons[2].performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals("20250922-175820.jpeg", started.intent.getStringExtra(CropActivity.EXTRA_IMG_PATH))
        assertEquals(400, started.intent.getIntExtra(CropActivity.EXTRA_IMG_WIDTH, 0))
        val screen = Robolectric.buildActivity(CropActivity::class.java, started.intent).setup().get()
        screen.findViewById<View>(R.id.btn_back)!!.performClick()
        // Hands back's result to MainActivity, which then logs the failure under the ImageCropper
        // tag.
        shadowOf(main).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 20 ms for up to 10 seconds until an error log appears; the last message must
        // then carry back's failure text.
        while (ShadowLog.getLogsForTag("ImageCropper").none { it.type == Log.ERROR } && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals("裁剪失败: Crop canceled or failed", ShadowLog.getLogsForTag("ImageCropper").last().msg)
    }
}
