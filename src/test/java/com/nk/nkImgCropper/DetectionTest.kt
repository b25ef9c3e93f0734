/*
 * Exercises SmartCropper and ModelEncryptor under Robolectric against synthetic pages from page(),
 * whose only dark area is a known rectangle. The detector is built from the application context
 * before the first scan. scan maps each key it reports to four corners, and crop turns those
 * corners back into a bitmap. The encryptor test writes an encrypted copy of a bundled asset, then
 * reads it back both in memory and through a file.
 */
package com.nk.nkImgCropper

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import org.robolectric.RuntimeEnvironment
import com.nk.nkImgCropper.utils.ModelEncryptor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A white 1200x900 page with a black rectangle from (300, 200) to (900, 500). */
fun page(dark: Boolean = true): Bitmap = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888).apply {
    eraseColor(Color.WHITE)
    if (dark) Canvas(this).drawRect(300f, 200f, 900f, 500f, Paint().apply { color = Color.BLACK })
}

@RunWith(RobolectricTestRunner::class)
class DetectionTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun scanFindsTheDarkRectangleByKey() {
        SmartCropper.buildImageDetector(context)
        // With an empty key, scan answers exactly these four keys; "all" comes back only when it
        // is asked for by name, as the later lines show.
        val all = SmartCropper.scan(page(), "")
        assertEquals(setOf("top_small", "top_large", "body", "top"), all.keys)
        val corners = all.getValue("body")
        val expected = listOf(300 to 200, 900 to 200, 900 to 500, 300 to 500)
        // Corners come in the order top-left, top-right, bottom-right, bottom-left, each within 3
        // px of the drawn rectangle; for example, (302, 199) would pass for (300, 200).
        corners.zip(expected).forEach { (p, e) ->
            assertTrue("$p", Math.abs(p.x - e.first) <= 3 && Math.abs(p.y - e.second) <= 3)
        }
        assertEquals(setOf("all"), SmartCropper.scan(page(), "all").keys)
        assertEquals(setOf("body"), SmartCropper.scan(page(), "body").keys)
        // With the rectangle left out, no key is found and the map is empty.
        assertTrue(SmartCropper.scan(page(dark = false), "").isEmpty())
        // A decoded image whose longer side is already 640 is not scaled, and stays the caller's.
        val small = Bitmap.createScaledBitmap(page(), 640, 480, false).copy(Bitmap.Config.ARGB_8888, false)
        assertEquals(setOf("body"), SmartCropper.scan(small, "body").keys)
        assertFalse(small.isRecycled)

        val cropped = SmartCropper.crop(page(), corners)
        // 600x300 is the rectangle's size, and 6 px allows for the 3 px slack at both ends of each
        // side.
        assertTrue(Math.abs(cropped.width - 600) <= 6 && Math.abs(cropped.height - 300) <= 6)
        assertEquals(Color.BLACK, cropped.getPixel(cropped.width / 2, cropped.height / 2))
    }

    @Test
    fun cropWithoutPointsGivesTheWholeImage() {
        val image = page()
        // This checks identity, not equality: a null corner list gives back the very bitmap passed
        // in.
        assertTrue(SmartCropper.crop(image, null) === image)
    }

    @Test
    fun modelEncryptorRoundTripsAndRefusesAWrongPassword() {
        ModelEncryptor.encryptModel(context, "best_encrypted.onnx", "copy.enc", "secret")
        val asset = context.assets.open("best_encrypted.onnx").readBytes()
        assertArrayEquals(asset, ModelEncryptor.decryptModelToMemory(context, "copy.enc", "secret"))
        assertArrayEquals(asset, ModelEncryptor.decryptModelToFile(context, "copy.enc", "secret")!!.readBytes())
        // A wrong password and an absent file both give null rather than throwing.
        assertNull(ModelEncryptor.decryptModelToMemory(context, "copy.enc", "wrong"))
        assertNull(ModelEncryptor.decryptModelToMemory(context, "missing.enc", "secret"))
    }
}
