package uz.kalki.fit;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone, for the tests and Ishga, made of Robolectric's own shadows: a step counter that, like
 * the real one, reports its cumulative value to each listener when it registers and on every change.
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
