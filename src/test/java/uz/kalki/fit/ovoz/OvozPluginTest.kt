/*
 * Tests the Ovoz plugin's speech calls against the recognition service and recognizer that Qurilma
 * provides. Sahifa answers the microphone permission dialog, granting it unless ruxsatBer is
 * false. Results come back as answers to the pending tingla call, and partials come back as events
 * to an addListener call.
 */
package uz.kalki.fit.ovoz

import android.Manifest
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uz.kalki.fit.Qurilma
import uz.kalki.fit.Sahifa
import uz.kalki.fit.data
import uz.kalki.fit.xato

@RunWith(RobolectricTestRunner::class)
class OvozPluginTest {
    /**
     * Both the service and RECORD_AUDIO are put in place before the activity starts, so tingla
     * listens at once.
     */
    private fun mikrofonBilan(): Sahifa {
        Qurilma.tanibOluvchi()
        Sahifa.ber(Manifest.permission.RECORD_AUDIO)
        return Sahifa.och()
    }

    @Test
    fun mavjudAndARefusedMicrophone() {
        val p = Sahifa.och()
        // With no service and no permission both flags are false; with ruxsatBer set to false the
        // dialog is denied, and tingla rejects with ruxsat even once a service exists.
        assertEquals("{\"ok\":false,\"ruxsat\":false}", data(p.chaqir("Ovoz", "mavjud")).toString())
        p.ruxsatBer = false
        assertEquals("{\"ruxsat\":false}", data(p.chaqir("Ovoz", "yozRuxsat")).toString())
        Qurilma.tanibOluvchi()
        assertEquals("ruxsat", xato(p.chaqir("Ovoz", "tingla")))
    }

    @Test
    fun tinglaNeedsAServiceAndAsksForTheMicrophone() {
        val p = Sahifa.och()
        // Without a service tingla rejects with yoq; once there is one, the granted dialog lets it
        // listen, and the permission is then reported as held.
        assertEquals("yoq", xato(p.chaqir("Ovoz", "tingla")))
        Qurilma.tanibOluvchi()
        val id = p.yubor("Ovoz", "tingla", null)
        Qurilma.eshit(p, "ha")
        assertEquals("ha", data(p.javob(id)).getString("text"))
        assertEquals("{\"ok\":true,\"ruxsat\":true}", data(p.chaqir("Ovoz", "mavjud")).toString())
        assertEquals("{\"ruxsat\":true}", data(p.chaqir("Ovoz", "yozRuxsat")).toString())
    }

    @Test
    fun tinglaGivesPartialsAndTheTextOnce() {
        val p = mikrofonBilan()
        val qism = p.yubor("Ovoz", "addListener", JSONObject("{eventName:'qism'}"))
        // til is passed as EXTRA_LANGUAGE; without it the intent carries uz-UZ.
        var id = p.yubor("Ovoz", "tingla", JSONObject("{til:'ru-RU'}"))
        assertEquals("ru-RU", Qurilma.tinglovchi(p).lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        Qurilma.eshit(p, "salom dunyo")
        // The first word arrives on the qism listener before the final text answers tingla.
        assertEquals("salom", data(p.javob(qism)).getString("text"))
        assertEquals("salom dunyo", data(p.javob(id)).getString("text"))

        id = p.yubor("Ovoz", "tingla", null)
        val r = Qurilma.tinglovchi(p)
        assertEquals("uz-UZ", r.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        // Empty results followed by an error give a single answer, with empty text; the error
        // sends nothing more within 200 ms.
        r.triggerOnResults(Qurilma.natija())
        r.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        assertEquals("", data(p.javob(id)).getString("text"))
        assertNull(p.kut(id, 200))
    }

    @Test
    fun tinglaErrorsMapToShortCodes() {
        val p = mikrofonBilan()
        // Each recognizer error code maps to the short rejection code shown next to it, with one
        // call per entry.
        mapOf(SpeechRecognizer.ERROR_NETWORK to "tarmoq", SpeechRecognizer.ERROR_NETWORK_TIMEOUT to "tarmoq",
            SpeechRecognizer.ERROR_SERVER to "tarmoq", SpeechRecognizer.ERROR_NO_MATCH to "jim",
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT to "jim", SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS to "ruxsat",
            SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED to "yoq", SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE to "yoq",
            SpeechRecognizer.ERROR_CLIENT to "xato").forEach { (kod, javob) ->
            val id = p.yubor("Ovoz", "tingla", null)
            Qurilma.tinglovchi(p).triggerOnError(kod)
            assertEquals(javob, xato(p.javob(id)))
        }
    }

    @Test
    fun stopAnswersAtOnceAndTinglaStillSettles() {
        val p = mikrofonBilan()
        val birinchi = p.yubor("Ovoz", "tingla", null)
        Qurilma.tinglovchi(p)
        val id = p.yubor("Ovoz", "tingla", null)
        // A second tingla rejects the first one with xato.
        assertEquals("xato", xato(p.javob(birinchi)))
        val r = Qurilma.tinglovchi(p)
        data(p.chaqir("Ovoz", "stop"))
        // stop answers at once, while the running tingla stays unanswered until the recognizer
        // delivers results; the recognizer ends up destroyed.
        assertNull(p.kut(id, 100))
        r.triggerOnResults(Qurilma.natija("tamom"))
        assertEquals("tamom", data(p.javob(id)).getString("text"))
        assertTrue(r.isDestroyed)
    }
}
