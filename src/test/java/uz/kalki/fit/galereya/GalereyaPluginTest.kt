/*
 * Drives the Galereya plugin through the bridge, as the page would, and checks both results and
 * side effects. Saving is checked against MediaOmbor, which records each inserted row and its
 * bytes. Sharing is checked on the chooser's inner intent, and its stream is read back through the
 * content resolver. Files travel as Base64 data next to a name, and a name is changed before use.
 */
package uz.kalki.fit.galereya

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore.Images.Media
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uz.kalki.fit.Sahifa
import uz.kalki.fit.data
import uz.kalki.fit.xato
import uz.kalki.fit.stubs.MediaOmbor

@RunWith(RobolectricTestRunner::class)
class GalereyaPluginTest {
    /**
     * The two payloads differ only in their last byte, so each assertArrayEquals shows which file
     * landed in which row.
     */
    private val a = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 1)
    private val b = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 2)

    /**
     * The shape saqla and ulash expect: a text plus a files array of objects holding nom and
     * Base64 data.
     */
    private fun fayllar(vararg nomData: Pair<String, String>) = JSONObject().put("text", "salom").put("files",
        JSONArray(nomData.map { JSONObject().put("nom", it.first).put("data", it.second) }))

    private fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.NO_WRAP)

    /**
     * Sharing starts a chooser; the share intent itself sits in the chooser's EXTRA_INTENT.
     */
    private fun Sahifa.ulashildi() = shadowOf(faoliyat).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!

    @Test
    fun mavjudAndSaqlaIntoTheMediaStore() {
        val ombor = MediaOmbor.ornat()
        val p = Sahifa.och()
        assertEquals("{\"ok\":true,\"sdk\":35}", data(p.chaqir("Galereya", "mavjud")).toString())
        // The file with empty data is skipped, so n is 2; "kun 1.png" loses its space and the
        // unnamed file gets kalkifit-1.png.
        val j = data(p.chaqir("Galereya", "saqla", fayllar("kun 1.png" to b64(a), "" to b64(b), "bosh" to "")))
        assertEquals("{\"n\":2,\"papka\":\"Pictures\\/KalkiFit\"}", j.toString())
        val q = ombor.qatorlar.keys.toList()
        assertEquals(listOf("kun_1.png", "kalkifit-1.png"), q.map { ombor.qatorlar[it]!!.getAsString(Media.DISPLAY_NAME) })
        for (u in q) {
            val v = ombor.qatorlar[u]!!
            // Every row must be a PNG in Pictures/KalkiFit with IS_PENDING back at 0, and q keeps
            // the insertion order.
            assertEquals("image/png Pictures/KalkiFit 0", "${v.getAsString(Media.MIME_TYPE)} ${v.getAsString(Media.RELATIVE_PATH)} ${v.getAsInteger(Media.IS_PENDING)}")
        }
        assertArrayEquals(a, ombor.baytlar(q[0]))
        assertArrayEquals(b, ombor.baytlar(q[1]))
    }

    @Test
    fun saqlaAndUlashErrors() {
        MediaOmbor.ornat()
        val p = Sahifa.och()
        // No options and files whose only data is empty both reject with yoq; data that will not
        // decode ("A") rejects with xato.
        assertEquals("yoq", xato(p.chaqir("Galereya", "saqla")))
        assertEquals("yoq", xato(p.chaqir("Galereya", "saqla", fayllar("a" to ""))))
        assertEquals("xato", xato(p.chaqir("Galereya", "saqla", fayllar("a" to "A"))))
        assertEquals("yoq", xato(p.chaqir("Galereya", "ulash", fayllar())))
    }

    @Test
    fun ulashSharesThroughTheFileProvider() {
        val p = Sahifa.och()
        assertTrue(data(p.chaqir("Galereya", "ulash", fayllar("my photo!.png" to b64(a)))).getBoolean("ok"))
        val bir = p.ulashildi()
        assertEquals(Intent.ACTION_SEND, bir.action)
        val u = bir.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // "my photo!.png" becomes my_photo_.png, with both the space and the exclamation mark
        // replaced by underscores, under the file provider's ulashish path.
        assertEquals("content://uz.kalki.fit.fileprovider/ulashish/my_photo_.png", u.toString())
        assertEquals("salom", bir.getStringExtra(Intent.EXTRA_TEXT))
        assertTrue(bir.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(a, p.faoliyat.contentResolver.openInputStream(u)!!.use { it.readBytes() })

        // Two files switch to ACTION_SEND_MULTIPLE, with the same URIs, in the same order, in both
        // EXTRA_STREAM and clipData.
        data(p.chaqir("Galereya", "ulash", fayllar("a" to b64(a), "b" to b64(b))))
        val ikki = p.ulashildi()
        assertEquals(Intent.ACTION_SEND_MULTIPLE, ikki.action)
        val uris = ikki.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals(uris, (0 until ikki.clipData!!.itemCount).map { ikki.clipData!!.getItemAt(it).uri })
        assertEquals(2, uris.size)
    }
}
