package uz.kalki.fit

import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.util.IdentityHashMap

/**
 * The phone, for the tests and Ishga, made of Robolectric's own shadows: a step counter that, like
 * the real one, reports its cumulative value to each listener when it registers and on every change;
 * a speech recognition service, whose recognizer hears what it is told.
 */
object Qurilma {
    private var sm: SensorManager? = null
    private lateinit var sensor: Sensor
    private var qadam = -1L
    private val berilgan = IdentityHashMap<SensorEventListener, Long>()
    private var hisoblagich: Thread? = null

    /** The phone has a step counter (TYPE_STEP_COUNTER and FEATURE_SENSOR_STEP_COUNTER). */
    @Synchronized
    fun qadamSensori() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER, true)
        sm = app.getSystemService(SensorManager::class.java)
        sensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER).also { shadowOf(sm).addSensor(it) }
        qadam = -1
        berilgan.clear()
        if (hisoblagich == null) hisoblagich = Thread { while (true) { yetkaz(); Sahifa.uxla(5) } }.apply { isDaemon = true; start() }
    }

    /** The counter now stands at v steps since boot. */
    fun sensor(v: Long) {
        synchronized(this) { qadam = v }
        yetkaz()
    }

    @Synchronized
    private fun yetkaz() {
        val m = sm ?: return
        if (qadam < 0) return
        val ls = try { shadowOf(m).listeners } catch (band: RuntimeException) { return }
        for (l in ls) {
            if (berilgan.put(l, qadam) != qadam) {
                l.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(qadam.toFloat()))
                    .setTimestamp(System.nanoTime()).build())
            }
        }
    }

    /** The phone has a speech recognition service. */
    fun tanibOluvchi() {
        val c = ComponentName("com.google.android.tts", "RecognitionService")
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        pm.addServiceIfNotPresent(c)
        pm.addIntentFilterForService(c, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    }

    /** The recognizer that listens now, waiting up to 5 s for it. */
    fun tinglovchi(p: Sahifa): ShadowSpeechRecognizer {
        repeat(1000) {
            p.aylantir()
            val r = ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { shadowOf(it) }
            if (r != null && !r.isDestroyed && r.lastRecognizerIntent != null) return r
            Sahifa.uxla(5)
        }
        throw AssertionError("no recognizer is listening")
    }

    /** The listening recognizer hears matn: its first word as a partial result, then all of it. */
    fun eshit(p: Sahifa, matn: String) {
        val r = tinglovchi(p)
        r.triggerOnPartialResults(natija(matn.split(" ")[0]))
        r.triggerOnResults(natija(matn))
    }

    fun natija(vararg matn: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(*matn)) }
}
