package uts.sdk.modules

import android.content.ComponentCallbacks2
import android.view.View
import com.nk.nkImgCropper.CropActivity
import com.nk.nkImgCropper.R
import example.Host
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.nkImgSmartCropper.croOptions
import uts.sdk.modules.nkImgSmartCropper.getCropperWithkeyByJs
import uts.sdk.modules.nkImgSmartCropper.startCropper
import uts.sdk.modules.nkUpload.ChoosePdfFail
import uts.sdk.modules.nkUpload.ChoosePdfOptions
import uts.sdk.modules.nkUpload.ChoosePdfSuccess
import uts.sdk.modules.nkUpload.choosePdf
import uts.sdk.modules.uniMemorywarning.onMemoryWarning
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PluginsTest {
    private val example = File(System.getProperty("basedir"), "example")
    private val page = File(example, "page.png").path

    @Test
    fun startCropperHandsTheScreensResultToSuccessAndComplete() {
        val host = Host.start()
        val success = CompletableFuture<Any>()
        val complete = CompletableFuture<Any>()
        startCropper(croOptions(imgPath = "file://$page", width = 300, height = 300, scanKey = "body",
            success = { success.complete(it) }, complete = { complete.complete(it) }))
        // The test stands in for the user: once the crop screen opens, pressing confirm ends it
        // and hands its result back to the plugin.
        Host.answer(host, CropActivity::class.java) { it.findViewById<View>(R.id.btn_confirm)!!.performClick() }
        val result = JSONObject(complete.get(20, TimeUnit.SECONDS) as String)
        // success and complete receive the same JSON string.
        assertEquals(result.toString(), JSONObject(success.get() as String).toString())
        // scanKey limits the result to that one key.
        assertEquals(listOf("body"), result.keys().asSequence().toList())
        assertTrue(File(result.getJSONObject("body").getString("uri")).isFile)
    }

    @Test
    fun getCropperWithkeyCropsTheKeyedRegionWithoutAScreen() {
        Host.start()
        val json = JSONObject(runBlocking { getCropperWithkeyByJs(page, "body").await() })
        assertTrue(File(json.getString("uri")).isFile)
        val region = json.getJSONArray("region")
        assertEquals(4, region.length())
        // Corner 0 must have x 300 and corner 2 must have y 500, exactly, with no pixel slack.
        assertEquals(300, region.getJSONObject(0).getInt("x"))
        assertEquals(500, region.getJSONObject(2).getInt("y"))
        // A missing image still resolves, giving an empty region rather than a rejection.
        val missing = JSONObject(runBlocking { getCropperWithkeyByJs("/missing.png", "body").await() })
        assertEquals(0, missing.getJSONArray("region").length())
    }

    private fun pdfOptions(result: CompletableFuture<Any>, complete: CompletableFuture<Any>) =
        ChoosePdfOptions(success = { result.complete(it) }, fail = { result.complete(it) }, complete = { complete.complete(it) })

    @Test
    fun choosePdfCopiesThePickedFileOrReportsWhyNot() {
        val host = Host.start()
        val picked = CompletableFuture<Any>()
        val pickedCompletes = mutableListOf<Any>()
        choosePdf(ChoosePdfOptions(success = { picked.complete(it) }, complete = { pickedCompletes.add(it) }))
        val pdf = File(example, "two-pages.pdf")
        Host.pickDocument(host, pdf)
        val success = picked.get(5, TimeUnit.SECONDS) as ChoosePdfSuccess
        // complete receives the very object that was passed to success.
        assertTrue(success === pickedCompletes.single())
        assertEquals("two-pages.pdf", success.name)
        // size is a Double equal to the file's length in bytes.
        assertEquals(pdf.length().toDouble(), success.size)
        assertTrue(pdf.readBytes().contentEquals(File(success.tempFilePath).readBytes()))

        val canceled = CompletableFuture<Any>()
        choosePdf(pdfOptions(canceled, CompletableFuture()))
        Host.pickDocument(host, null)
        val fail = canceled.get(5, TimeUnit.SECONDS) as ChoosePdfFail
        assertEquals(9010001, fail.errCode)
        assertEquals("用户取消了文件选择", fail.errMsg)
        // The cancel does not call the first request's complete a second time.
        assertEquals(1, pickedCompletes.size)

        // From here on, Robolectric throws ActivityNotFoundException for any intent that no
        // activity resolves, so the picker cannot start and choosePdf fails with 9010003.
        shadowOf(host.application).checkActivities(true)
        val noPicker = CompletableFuture<Any>()
        choosePdf(pdfOptions(noPicker, CompletableFuture()))
        assertEquals(9010003, (noPicker.get(5, TimeUnit.SECONDS) as ChoosePdfFail).errCode)
    }

    @Test
    fun everyMemoryListenerGetsTheHostsLevel() {
        val host = Host.start()
        val levels = mutableListOf<Number>()
        onMemoryWarning { levels.add(it.level) }
        onMemoryWarning { levels.add(it.level) }
        // HostActivity passes the level through UTSAndroid to every listener;
        // TRIM_MEMORY_RUNNING_LOW is 10, so both registered listeners get 10.
        host.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        assertEquals(listOf<Number>(10, 10), levels)
    }
}
