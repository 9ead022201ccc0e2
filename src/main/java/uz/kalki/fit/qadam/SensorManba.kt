/*
 * Reads one value from the device's step-counter sensor and blocks the caller until it arrives.
 * After checking the sensor and the permission, it registers a listener whose callbacks run on a
 * private handler thread, then waits on a latch until the first event or until kutishMs runs out.
 * A reading is returned as a Snapshot with the current time and boot count. A missing sensor,
 * missing permission, failed registration, timeout or exception all give null.
 */
package uz.kalki.fit.qadam

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.provider.Settings
import androidx.core.content.ContextCompat
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class SensorManba(private val ctx: Context) : JamiManba {
    override val nom = "sensor"

    /**
     * Each access fetches the service again, and both getters may yield null.
     */
    private val sm get() = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
    private val stepSensor get() = sm?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)

    override fun mavjud(): Boolean =
        ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER) &&
                stepSensor != null

    override fun ruxsatBor(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                ContextCompat.checkSelfPermission(
                    ctx, Manifest.permission.ACTIVITY_RECOGNITION
                ) == PackageManager.PERMISSION_GRANTED

    private fun bootCount(): Int = try {
        Settings.Global.getInt(ctx.contentResolver, Settings.Global.BOOT_COUNT)
    } catch (_: Exception) { -1 }

    override fun oqi(kutishMs: Long): Snapshot? {
        val m = sm ?: return null
        val s = stepSensor ?: return null
        if (!ruxsatBor()) return null

        val latch = CountDownLatch(1)
        // A value of -1 means no reading; it stays -1 when the wait times out, so the result is
        // null.
        var qiymat = -1L
        // Callbacks run on this thread's looper, so they can still arrive while the calling thread
        // is blocked in await.
        val thread = HandlerThread("qadam-oqi").apply { start() }
        val listener = object : SensorEventListener {
            override fun onSensorChanged(e: SensorEvent) {
                if (e.values.isNotEmpty()) {
                    qiymat = e.values[0].toLong()
                    latch.countDown()
                }
            }
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        return try {
            val ok = m.registerListener(
                listener, s, SensorManager.SENSOR_DELAY_NORMAL, Handler(thread.looper)
            )
            if (!ok) return null
            latch.await(kutishMs, TimeUnit.MILLISECONDS)
            if (qiymat < 0) null
            else Snapshot(System.currentTimeMillis(), qiymat, bootCount())
        } catch (_: Exception) {
            null
        } finally {
            // This cleanup also runs after the early return when registration fails.
            try { m.unregisterListener(listener) } catch (_: Exception) {}
            thread.quitSafely()
        }
    }
}
