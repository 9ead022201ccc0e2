package uz.kalki.fit;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone, for the tests and Ishga, made of Robolectric's own shadows: a step counter that, like
 * the real one, reports its cumulative value to each listener when it registers and on every change;
 * a speech recognition service, whose recognizer hears what it is told.
 */
public final class Qurilma {
    private static SensorManager sm;
    private static Sensor sensor;
    private static long qadam = -1;
    private static final Map<SensorEventListener, Long> berilgan = new IdentityHashMap<>();
    private static Thread hisoblagich;

    private Qurilma() { }

    /** The phone has a step counter (TYPE_STEP_COUNTER and FEATURE_SENSOR_STEP_COUNTER). */
    public static synchronized void qadamSensori() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER, true);
        sm = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        sensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sm).addSensor(sensor);
        qadam = -1;
        berilgan.clear();
        if (hisoblagich == null) {
            hisoblagich = new Thread(() -> {
                while (true) { yetkaz(); Sahifa.uxla(5); }
            }, "qadam-hisoblagich");
            hisoblagich.setDaemon(true);
            hisoblagich.start();
        }
    }

    /** The phone has a speech recognition service. */
    public static void tanibOluvchi() {
        ComponentName c = new ComponentName("com.google.android.tts", "RecognitionService");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addServiceIfNotPresent(c);
        pm.addIntentFilterForService(c, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    /** The recognizer that listens now, waiting up to 5 s for it. */
    public static ShadowSpeechRecognizer tinglovchi(Sahifa p) {
        for (int i = 0; i < 1000; i++) {
            p.aylantir();
            SpeechRecognizer r = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
            if (r != null && !shadowOf(r).isDestroyed() && shadowOf(r).getLastRecognizerIntent() != null) return shadowOf(r);
            Sahifa.uxla(5);
        }
        throw new AssertionError("no recognizer is listening");
    }

    /** The listening recognizer hears matn: its first word as a partial result, then all of it. */
    public static void eshit(Sahifa p, String matn) {
        ShadowSpeechRecognizer r = tinglovchi(p);
        r.triggerOnPartialResults(natija(matn.split(" ")[0]));
        r.triggerOnResults(natija(matn));
    }

    public static Bundle natija(String... matn) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(matn)));
        return b;
    }

    /** The counter now stands at v steps since boot. */
    public static void sensor(long v) {
        synchronized (Qurilma.class) { qadam = v; }
        yetkaz();
    }

    private static synchronized void yetkaz() {
        if (sm == null || qadam < 0) return;
        List<SensorEventListener> ls;
        try {
            ls = shadowOf(sm).getListeners();
        } catch (RuntimeException band) {
            return;
        }
        for (SensorEventListener l : ls) {
            Long v = berilgan.put(l, qadam);
            if (v == null || v != qadam) {
                l.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor)
                        .setValues(new float[] {qadam}).setTimestamp(System.nanoTime()).build());
            }
        }
    }
}
