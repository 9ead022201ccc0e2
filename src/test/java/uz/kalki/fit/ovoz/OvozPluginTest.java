package uz.kalki.fit.ovoz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uz.kalki.fit.Sahifa.data;
import static uz.kalki.fit.Sahifa.xato;

import android.Manifest;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import uz.kalki.fit.Qurilma;
import uz.kalki.fit.Sahifa;

@RunWith(RobolectricTestRunner.class)
public class OvozPluginTest {
    private static Sahifa mikrofonBilan() {
        Qurilma.tanibOluvchi();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return Sahifa.och();
    }

    @Test
    public void mavjudAndARefusedMicrophone() throws Exception {
        Sahifa p = Sahifa.och();
        JSONObject m = data(p.chaqir("Ovoz", "mavjud"));
        assertFalse(m.getBoolean("ok") || m.getBoolean("ruxsat"));
        p.ruxsatBer = false;
        assertFalse(data(p.chaqir("Ovoz", "yozRuxsat")).getBoolean("ruxsat"));
        Qurilma.tanibOluvchi();
        assertEquals("ruxsat", xato(p.chaqir("Ovoz", "tingla")));
    }

    @Test
    public void tinglaGivesPartialsAndTheText() throws Exception {
        Sahifa p = mikrofonBilan();
        String qism = p.yubor("Ovoz", "addListener", new JSONObject("{eventName:'qism'}"));
        String id = p.yubor("Ovoz", "tingla", new JSONObject("{til:'ru-RU'}"));
        assertEquals("ru-RU", Qurilma.tinglovchi(p).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        Qurilma.eshit(p, "salom dunyo");
        assertEquals("salom", data(p.javob(qism)).getString("text"));
        assertEquals("salom dunyo", data(p.javob(id)).getString("text"));

        id = p.yubor("Ovoz", "tingla", null);
        ShadowSpeechRecognizer r = Qurilma.tinglovchi(p);
        assertEquals("uz-UZ", r.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        r.triggerOnResults(Qurilma.natija());
        r.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals("", data(p.javob(id)).getString("text"));
        assertNull(p.kut(id, 200));
    }

    @Test
    public void tinglaErrorsMapToShortCodes() throws Exception {
        Sahifa p = mikrofonBilan();
        int[] kod = {SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT, SpeechRecognizer.ERROR_SERVER,
            SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT, SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS,
            SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED, SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE, SpeechRecognizer.ERROR_CLIENT};
        String[] javob = {"tarmoq", "tarmoq", "tarmoq", "jim", "jim", "ruxsat", "yoq", "yoq", "xato"};
        for (int i = 0; i < kod.length; i++) {
            String id = p.yubor("Ovoz", "tingla", null);
            Qurilma.tinglovchi(p).triggerOnError(kod[i]);
            assertEquals(javob[i], xato(p.javob(id)));
        }
    }

    @Test
    public void tinglaNeedsAServiceAndAsksForTheMicrophone() throws Exception {
        Sahifa p = Sahifa.och();
        assertEquals("yoq", xato(p.chaqir("Ovoz", "tingla")));
        Qurilma.tanibOluvchi();
        String id = p.yubor("Ovoz", "tingla", null);
        Qurilma.eshit(p, "ha");
        assertEquals("ha", data(p.javob(id)).getString("text"));
        JSONObject m = data(p.chaqir("Ovoz", "mavjud"));
        assertTrue(m.getBoolean("ok") && m.getBoolean("ruxsat"));
        assertTrue(data(p.chaqir("Ovoz", "yozRuxsat")).getBoolean("ruxsat"));
    }

    @Test
    public void stopAnswersAtOnceAndTinglaStillSettles() throws Exception {
        Sahifa p = mikrofonBilan();
        String id = p.yubor("Ovoz", "tingla", null);
        ShadowSpeechRecognizer r = Qurilma.tinglovchi(p);
        p.chaqir("Ovoz", "stop");
        assertNull(p.kut(id, 100));
        r.triggerOnResults(Qurilma.natija("tamom"));
        assertEquals("tamom", data(p.javob(id)).getString("text"));
        assertTrue(r.isDestroyed());
    }
}
