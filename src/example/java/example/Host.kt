// Plays the uni-app host and the device around the app under Robolectric: the system that hands
// activity results back, the user's permission answers, the document picker and the camera. The
// example starts and the tests use it.
package example

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.hardware.Camera
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.SurfaceView
import android.view.ViewGroup
import com.sylara.wkjocr.LivePreviewActivity
import io.dcloud.uniapp.HostActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.io.FileOutputStream

object Host {
    fun start(): HostActivity = Robolectric.buildActivity(HostActivity::class.java).setup().get()

    /**
     * The system's part: opens the activity that caller started for a result, lets use work it,
     * then hands its result back to caller once it finishes.
     */
    fun <T : Activity> answer(caller: Activity, screen: Class<T>, use: (T) -> Unit): T {
        val started = shadowOf(caller).nextStartedActivityForResult.intent
        val controller = Robolectric.buildActivity(screen, started)
        shadowOf(controller.get()).setCallingActivity(caller.componentName)
        val activity = controller.setup().get()
        use(activity)
        if (activity.isFinishing) {
            shadowOf(caller).receiveResult(started, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
        }
        return activity
    }

    /**
     * The user presses OK on the explanation, then the system grants or refuses what was asked and
     * returns the request's result to the activity.
     */
    fun answerPermissions(host: Activity, grant: Boolean) {
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.getButton(AlertDialog.BUTTON_POSITIVE)?.performClick() ?: return
        shadowOf(Looper.getMainLooper()).idle()
        val permissions = shadowOf(host).lastRequestedPermission.requestedPermissions
        if (grant) shadowOf(host.application).grantPermissions(*permissions) else shadowOf(host.application).denyPermissions(*permissions)
        val results = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(permissions.size) { if (grant) 0 else -1 })
        shadowOf(host).receiveResult(shadowOf(host).nextStartedActivityForResult.intent, Activity.RESULT_OK, results)
    }

    /** The device's document picker: picks file (a content Uri of Documents), or cancels. */
    fun pickDocument(caller: Activity, file: File?) {
        val started = shadowOf(caller).nextStartedActivityForResult.intent
        if (file == null) {
            shadowOf(caller).receiveResult(started, Activity.RESULT_CANCELED, null)
            return
        }
        Robolectric.setupContentProvider(Documents::class.java, "example.documents")
        val picked = Uri.Builder().scheme("content").authority("example.documents").path(file.absolutePath).build()
        shadowOf(caller).receiveResult(started, Activity.RESULT_OK, Intent().setData(picked))
    }

    /** A document provider whose Uri path is a file on this machine. */
    class Documents : ContentProvider() {
        override fun onCreate() = true

        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
                addRow(arrayOf(File(uri.path!!).name, File(uri.path!!).length()))
            }

        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)

        override fun getType(uri: Uri) = "application/pdf"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /**
     * The device's camera: the preview surface appears (once), then one NV21 frame made from the
     * image (its luminance, grey chroma, at the preview size) reaches the preview callback.
     */
    fun showFrame(live: LivePreviewActivity, image: String) {
        val field = LivePreviewActivity::class.java.getDeclaredField("camera").apply { isAccessible = true }
        if (field.get(live) == null) {
            val surface = live.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as SurfaceView
            val holder = shadowOf(surface).fakeSurfaceHolder
            holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        }
        val camera = field.get(live) as Camera
        val size = camera.parameters.previewSize
        val bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(image), size.width, size.height, true)
        val frame = ByteArray(size.width * size.height * 3 / 2) { 128.toByte() }
        for (y in 0 until size.height) for (x in 0 until size.width) {
            val c = bitmap.getPixel(x, y)
            frame[y * size.width + x] = ((299 * (c shr 16 and 255) + 587 * (c shr 8 and 255) + 114 * (c and 255)) / 1000).toByte()
        }
        shadowOf(camera).invokePreviewCallback(frame)
    }

    /** Draws what the activity shows into a PNG in the working folder and returns its path. */
    fun screenshot(activity: Activity, name: String): String {
        shadowOf(Looper.getMainLooper()).idle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(name)
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.absolutePath
    }
}
