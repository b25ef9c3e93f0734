// The demo app's start: MainActivity under Robolectric. It presses button -Dbutton (1 to 4), puts
// -Dimage (if given) where that button's image name points (the working folder), presses "confirm"
// on the crop screen and prints what MainActivity logs. Screenshots go to the working folder.
package example

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.nk.nkImgCropper.CropActivity
import com.nk.nkImgCropper.MainActivity
import com.nk.nkImgCropper.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DemoStart {
    @Test
    fun run() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val layout = main.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val buttons = (0 until layout.childCount).map { layout.getChildAt(it) as Button }
        println("buttons: " + buttons.joinToString { it.text.trim() })
        println("screenshot: " + Host.screenshot(main, "main.png"))
        buttons[System.getProperty("button", "1").toInt() - 1].performClick()
        val imgPath = shadowOf(main).peekNextStartedActivityForResult().intent.getStringExtra(CropActivity.EXTRA_IMG_PATH)!!
        System.getProperty("image")?.let { File(it).copyTo(File(imgPath), overwrite = true) }
        Host.answer(main, CropActivity::class.java) {
            println("screenshot: " + Host.screenshot(it, "crop.png"))
            it.findViewById<View>(R.id.btn_confirm)!!.performClick()
        }
        val deadline = System.currentTimeMillis() + 30_000
        while (ShadowLog.getLogsForTag("ImageCropper").none { it.msg.startsWith("裁剪成功") || it.msg.startsWith("裁剪失败") } &&
            System.currentTimeMillis() < deadline) Thread.sleep(50)
        ShadowLog.getLogsForTag("ImageCropper").forEach { println("log: ${it.msg}") }
    }
}
