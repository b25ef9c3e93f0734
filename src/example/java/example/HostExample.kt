// The example that plays the uni-app host: it starts the host activity stand-in, calls each plugin
// function or ScanModule method given in -Dcalls ("name input | name input ..."), answers what the
// host or the device would, and prints what the callbacks and promises return. Run it with
// mvn -q test -Dtest=HostExample -Dcalls='...' (see README); -Ddeny=true refuses permissions.
package example

import android.view.View
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.nk.nkImgCropper.CropActivity
import com.nk.nkImgCropper.R
import com.sylara.wkjocr.LivePreviewActivity
import com.sylara.wkjocr.ScanModule
import device.CalendarProvider
import io.dcloud.uts.UTSCallback
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import uts.sdk.modules.nkImgSmartCropper.croOptionsJSONObject
import uts.sdk.modules.nkImgSmartCropper.getCropperWithkeyByJs
import uts.sdk.modules.nkImgSmartCropper.startCropperByJs
import uts.sdk.modules.nkUpload.ChoosePdfOptionsJSONObject
import uts.sdk.modules.nkUpload.choosePdfByJs
import uts.sdk.modules.uniMemorywarning.onMemoryWarning
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * Prints every argument (strings as they are, anything else as JSON) and, when given a future,
 * completes it with the first argument, or null when there is none.
 */
fun callback(name: String, done: CompletableFuture<Any?>? = null) = object : UTSCallback() {
    override fun invoke(vararg args: Any?): Any? {
        println("$name: " + args.joinToString { if (it is String) it else JSON.toJSONString(it) })
        done?.complete(args.firstOrNull())
        return null
    }
}

@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val host = Host.start()
        // The calendar, OCR and native-page calls below all go through this module.
        val scan = host.addModule(ScanModule())
        // Registers the provider under the authority that CalendarContract's Events and Reminders
        // Uris use, so CalendarReminderUtils reaches it.
        Robolectric.setupContentProvider(CalendarProvider::class.java, "com.android.calendar")
        // A missing property grants; only the exact value "true" refuses.
        val grant = System.getProperty("deny") != "true"
        // Every callback completes the current call's future: toOCR's callback answers gotoNativePage too.
        var done = CompletableFuture<Any?>()
        // Reads done each time it runs, so it completes whichever future is current, not the one
        // that existed when it was made.
        val scanCallback = { data: Any? -> println("callback: $data"); done.complete(data); Unit }
        // Calls are split on " | " with its spaces; blank pieces are dropped, and no property
        // means no calls.
        for (call in System.getProperty("calls", "").split(" | ").filter { it.isNotBlank() }) {
            val name = call.trim().substringBefore(' ')
            // For "startCropper /a.png k" the name is startCropper, input is "/a.png k" and args
            // are ["/a.png", "k"]; empty input gives args [""].
            val input = call.trim().substringAfter(' ', "").trim()
            val args = input.split(' ')
            println(">> $name $input")
            // A fresh future per call keeps a completion from an earlier call from counting for
            // this one.
            done = CompletableFuture<Any?>()
            // When the frame yields no text the activity stays open and no callback will come, so
            // the future is completed with println's Unit to end the wait early.
            val showFrame = { live: LivePreviewActivity ->
                Host.showFrame(live, input)
                if (!live.isFinishing) done.complete(println("no text read; the preview stays open"))
            }
            when (name) {
                "startCropper" -> {
                    // width and height are fixed at 1024, scanKey is the optional second word, and
                    // only complete ends the wait.
                    startCropperByJs(croOptionsJSONObject().apply {
                        imgPath = args[0]
                        width = 1024
                        height = 1024
                        scanKey = args.getOrNull(1)
                        success = callback("success")
                        fail = callback("fail")
                        complete = callback("complete", done)
                    })
                    // Confirms on the crop screen and hands its result back to the host.
                    Host.answer(host, CropActivity::class.java) { it.findViewById<View>(R.id.btn_confirm)!!.performClick() }
                }
                "getCropperWithkey" -> done.complete(runBlocking { getCropperWithkeyByJs(args[0], args[1]).await() }.also { println("resolved: $it") })
                "choosePdf" -> {
                    choosePdfByJs(ChoosePdfOptionsJSONObject().apply {
                        success = callback("success")
                        fail = callback("fail")
                        complete = callback("complete", done)
                    })
                    // If a callback already ran, no picker was started, so nothing is answered;
                    // "cancel" cancels, and any other input is a file path.
                    if (!done.isDone) Host.pickDocument(host, if (input == "cancel") null else File(input))
                }
                "onMemoryWarning" -> {
                    // Both listeners are added again on every such call; only the second ends the
                    // wait.
                    onMemoryWarning { println("listener 1: level ${it.level}") }
                    onMemoryWarning { println("listener 2: level ${it.level}"); done.complete(it.level) }
                    // The input must parse as an Int, or NumberFormatException is thrown.
                    host.onTrimMemory(input.toInt())
                }
                "AddCalendarReminder", "fetchCalendarList" -> {
                    // An empty input becomes the empty object {}.
                    val options = JSONObject.parseObject(input.ifEmpty { "{}" })
                    if (name == "fetchCalendarList") scan.fetchCalendarList(options, scanCallback) else scan.AddCalendarReminder(options, scanCallback)
                    // Returns at once when no explanation dialog is showing, for example when
                    // everything is already granted.
                    Host.answerPermissions(host, grant)
                    // Whatever dialog is still showing afterwards is printed.
                    ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { println("dialog: ${shadowOf(it).message}") }
                }
                "removeCalendarReminder" -> scan.removeCalendarReminder(JSONObject.parseObject(input), scanCallback)
                "toOCR" -> {
                    scan.toOCR(JSONObject(), scanCallback)
                    // LivePreviewActivity is started from the application rather than for a
                    // result, so it has no calling activity and reports through
                    // ScanModule.handleResult.
                    val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
                    showFrame(Robolectric.buildActivity(LivePreviewActivity::class.java, started).setup().get())
                }
                "gotoNativePage" -> {
                    scan.gotoNativePage()
                    // Started for a result from the host, so the text comes back through setResult
                    // and Host.answer.
                    Host.answer(host, LivePreviewActivity::class.java, showFrame)
                }
                else -> println("unknown call $name")
            }
            // Waits up to 30 seconds; a timeout is printed and the loop moves on, while other
            // exceptions from get end the run.
            try {
                done.get(30, TimeUnit.SECONDS)
            } catch (e: java.util.concurrent.TimeoutException) {
                println("(no callback)")
            }
        }
    }
}
