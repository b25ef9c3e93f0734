package com.sylara.wkjocr

import android.Manifest
import android.net.Uri
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Reminders
import com.alibaba.fastjson.JSONObject
import device.CalendarProvider
import example.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ScanModuleTest {
    private val host = Host.start()
    private val module = host.addModule(ScanModule())
    private val answers = mutableListOf<Any?>()
    private val resolver = RuntimeEnvironment.getApplication().contentResolver
    /**
     * The event start in epoch milliseconds; the end times below are derived from it.
     */
    private val start = 1767225600000L

    /**
     * Gives one list of Long values per row, in _id order, with the values in the order of
     * columns.
     */
    private fun rows(uri: Uri, vararg columns: String): List<List<Long>> = resolver.query(uri, columns, null, null, "_id")!!.use { c ->
        generateSequence { if (c.moveToNext()) columns.indices.map { c.getLong(it) } else null }.toList()
    }

    private fun add(options: String) {
        module.AddCalendarReminder(JSONObject.parseObject(options)) { answers.add(it) }
        Host.answerPermissions(host, true)
    }

    @Test
    fun remindersAreAddedListedAndRemoved() {
        Robolectric.setupContentProvider(CalendarProvider::class.java, "com.android.calendar")
        add("""{"startDate":"$start","reminder":"30","title":"Meet","notes":"Room 1"}""")
        add("""{"startDate":"$start","reminder":"50000","title":"Trip","isAlram":"false"}""")
        assertEquals(listOf("""{"data":"success1"}""", """{"data":"success2"}"""), answers.map { it.toString() })
        // DTEND is start plus the reminder in minutes: 30 gives start + 1,800,000 ms, and 50000
        // gives start + 3,000,000,000 ms, which fits only because 60_000L makes the product a
        // Long.
        assertEquals(listOf(listOf(1L, start + 30 * 60_000L), listOf(2L, start + 50_000 * 60_000L)), rows(Events.CONTENT_URI, "_id", Events.DTEND))
        // Only event 1 gets a reminder row, since the second call sets isAlram to false.
        assertEquals(listOf(listOf(1L, 30L)), rows(Reminders.CONTENT_URI, Reminders.EVENT_ID, Reminders.MINUTES))

        module.fetchCalendarList(JSONObject()) { answers.add(it) }
        val list = (answers.last() as JSONObject).getJSONArray("list")
        assertEquals(listOf("Meet", "Trip"), list.map { (it as CalendarReminderUtils.CalendarEvent).title })
        // The serialized list must carry start as a bare number, not a quoted string.
        assertTrue(JSONObject.toJSONString(answers.last()).contains(""""start":$start"""))

        module.removeCalendarReminder(JSONObject.parseObject("""{"id":"1"}""")) { answers.add(it) }
        assertEquals("""{"code":"success"}""", answers.last().toString())
        assertEquals(listOf(listOf(2L)), rows(Events.CONTENT_URI, "_id"))
    }

    @Test
    fun aRefusedPermissionAnswersEmptyAndShowsTheTipsUnlessARationaleIsDue() {
        // With a rationale due, the refusal answers {} and shows no tips dialog.
        shadowOf(host.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_CALENDAR, true)
        module.fetchCalendarList(JSONObject()) { answers.add(it) }
        Host.answerPermissions(host, false)
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        shadowOf(host.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_CALENDAR, false)
        module.AddCalendarReminder(JSONObject.parseObject("""{"startDate":"$start","reminder":"30"}""")) { answers.add(it) }
        Host.answerPermissions(host, false)
        // Each refused request answers an empty object, whichever branch ran.
        assertEquals(listOf("{}", "{}"), answers.map { it.toString() })
        val tips = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(tips.isShowing)
        assertTrue(shadowOf(tips).message.contains("android.permission.WRITE_CALENDAR"))
    }

    private fun preview(): LivePreviewActivity {
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(LivePreviewActivity::class.java.name, started.component!!.className)
        // setup() takes the activity through create, start and resume, using the intent the module
        // sent.
        return Robolectric.buildActivity(LivePreviewActivity::class.java, started).setup().get()
    }

    private fun image(name: String) = File(System.getProperty("basedir"), "example/$name").path

    @Test
    fun ocrReadsAFrameAndAnswersOnceThroughEitherPath() {
        module.toOCR(JSONObject()) { answers.add(it) }
        val blank = preview()
        Host.showFrame(blank, image("blank.png"))
        assertFalse(blank.isFinishing)
        // A frame with no text neither finishes the preview nor answers.
        assertTrue(answers.isEmpty())
        Host.showFrame(blank, image("words.png"))
        assertTrue(blank.isFinishing)
        assertEquals(listOf("""{"data":"HELLO OCR WORLD"}"""), answers.map { it.toString() })

        module.gotoNativePage()
        // The second entry point must give the same answer once for the same image, so two frames
        // in all give exactly two answers.
        Host.answer(host, LivePreviewActivity::class.java) { Host.showFrame(it, image("words.png")) }
        assertEquals(2, answers.size)
        assertEquals(answers[0].toString(), answers[1].toString())
    }
}
