/*
 * Exposes step counting from Health Connect and the device step counter sensor to the web page as
 * a Capacitor plugin. The permission flow is a chain: ulash asks for Health Connect access if
 * needed, hcJavobi continues to sensorSora, which may ask for ACTIVITY_RECOGNITION, and every path
 * ends in yakun, which enables counting, refreshes data, starts live listening and resolves with
 * the status from holatJs. Energy access has its own shorter request path. The one piece of shared
 * state is the live sensor listener in jonli: the synchronized jonliBosh and jonliTo start and
 * stop it, and load, handleOnResume and handleOnPause call them on lifecycle events.
 */
package uz.kalki.fit.qadam

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import androidx.activity.result.ActivityResult
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback

/**
 * Qadamni o'lchash.
 *
 * Manba ikki xil: Health Connect va qurilmaning qadam sensori (TYPE_STEP_COUNTER).
 */
@CapacitorPlugin(
    name = "Qadam",
    permissions = [
        Permission(alias = "activity", strings = [Manifest.permission.ACTIVITY_RECOGNITION]),
    ],
)
/**
 * The "activity" alias declared here maps to ACTIVITY_RECOGNITION, and getPermissionState and
 * requestPermissionForAlias use it by that name.
 */
class QadamPlugin : Plugin() {

    /**
     * Holds the listener currently registered with SensorManager, or null when none is registered.
     * Only jonliBosh sets it, after a successful registration, and only jonliTo clears it; diag
     * reads it to report whether live listening is on.
     */
    private var jonli: SensorEventListener? = null

    // ACTIVITY_RECOGNITION faqat 29+ da so'raladigan huquq.
    private fun sensorRuxsat(): Boolean =
        android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q ||
                getPermissionState("activity") == PermissionState.GRANTED

    /**
     * Reports only whether QadamOmbor's sensor source is present; permission is checked separately
     * by sensorRuxsat.
     */
    private fun sensorBor(): Boolean =
        QadamOmbor.manba(context).mavjud()

    /**
     * Builds the status object that isAvailable and yakun return. Health Connect counts as granted
     * only when holat is "ok" and read permission is held. The sensor counts as granted only when
     * it exists and permission is held.
     */
    private fun holatJs(): JSObject {
        val hc = HcManba.holat(context)
        val hcRuxsat = hc == "ok" && HcManba.ruxsatBor(context)
        val sensor = sensorBor()
        val sensorRuxsat = sensor && sensorRuxsat()
        // Health Connect'dagi bugungi yozuvlar soni.
        val bugun = if (hcRuxsat) (HcManba.bugunYozuvlar(context)?.soni ?: 0) else 0
        // A result is computed only when counting is enabled and at least one source is granted;
        // otherwise natija stays null and the source falls back to the when below.
        val natija = if (QadamOmbor.yoqilgan(context) && (hcRuxsat || sensorRuxsat))
            QadamOmbor.natija(context, 1, false) else null
        return JSObject()
            .put("available", sensor || hc != "none")
            .put("granted", hcRuxsat || sensorRuxsat)
            .put("enabled", QadamOmbor.yoqilgan(context))
            // Manba natijadan olinadi; natija bo'lmasa HC yozuvlari yoki sensor ruxsatidan.
            .put("source", natija?.manba ?: when {
                // Health Connect takes precedence over the sensor. For example, with no result and
                // 5 HC records today the source is "hc"; with 0 records but a granted sensor it is
                // "sensor"; otherwise it is an empty string.
                bugun > 0 -> "hc"
                sensorRuxsat -> "sensor"
                else -> ""
            })
            .put("hc", hc)
            .put("hcGranted", hcRuxsat)
            .put("hcToday", bugun)
            .put("sensor", sensor)
            .put("sensorGranted", sensorRuxsat)
            .put("fit", HcManba.fitOrnatilgan(context))
    }

    @PluginMethod
    fun isAvailable(call: PluginCall) {
        // holatJs queries HcManba and QadamOmbor, so it runs on the bridge executor rather than on
        // the calling thread.
        bridge.execute { call.resolve(holatJs()) }
    }

    @PluginMethod
    fun requestPermission(call: PluginCall) {
        // Runs the same flow as ulash.
        ulash(call)
    }

    /**
     * Ruxsat birma-bir: avval Health Connect (bo'lsa), keyin qadam ruxsati.
     */
    @PluginMethod
    fun ulash(call: PluginCall) {
        bridge.execute {
            // The Health Connect dialog is skipped when Health Connect is unusable or its
            // permission is already held, and the flow goes straight to the sensor step.
            if (HcManba.holat(context) != "ok" || HcManba.ruxsatBor(context)) {
                activity.runOnUiThread { sensorSora(call) }
                return@execute
            }
            // The intent comes from HcManba's permission contract with the RUXSAT permission set.
            val intent = HcManba.ruxsatShartnoma().createIntent(context, HcManba.RUXSAT)
            activity.runOnUiThread {
                try {
                    // The string must match the name of the @ActivityCallback method, because the
                    // result is delivered to hcJavobi by that name.
                    startActivityForResult(call, intent, "hcJavobi")
                } catch (e: Exception) {
                    // If the activity cannot be launched, the flow still continues to the sensor
                    // step, so the call is always resolved.
                    sensorSora(call)
                }
            }
        }
    }

    @ActivityCallback
    fun hcJavobi(call: PluginCall?, result: ActivityResult) {
        // Without the saved call there is nothing to resolve, so the result is dropped.
        if (call == null) return
        // Ruxsat oynasi javobi tashxis uchun saqlanadi.
        QadamOmbor.belgi(context, "hc_javob", "${System.currentTimeMillis()} ${result.resultCode}")
        // The result code is not used to decide anything; the actual grant is read again later in
        // yakun through holatJs.
        sensorSora(call)
    }

    private fun sensorSora(call: PluginCall) {
        // A request is made only when a sensor exists and lacks permission. Below Android 10
        // sensorRuxsat is always true, so no request is made there.
        if (sensorBor() && !sensorRuxsat()) {
            requestPermissionForAlias("activity", call, "ruxsatJavobi")
        } else {
            yakun(call)
        }
    }

    /**
     * Called after the system dialog whether the user granted or denied; yakun reads the state
     * again.
     */
    @PermissionCallback
    fun ruxsatJavobi(call: PluginCall) = yakun(call)

    private fun yakun(call: PluginCall) {
        bridge.execute {
            val holat = holatJs()
            // Ruxsat berilgan zahoti hisoblaymiz va eshitishni ochamiz.
            if (holat.getBoolean("granted", false) == true) {
                QadamOmbor.yoq(context, true)
                // A failed refresh is ignored so that the call still resolves with the status.
                try { QadamOmbor.yangila(context) } catch (e: Exception) { }
                jonliBosh()
            }
            // The result carries hcG as a second key holding the same value as hcGranted.
            call.resolve(holat.put("hcG", holat.getBoolean("hcGranted", false)))
        }
    }

    // -----------------------------------------------------------------------------
    //  ENERGIYA — qadamdan alohida ruxsat bilan so'raladi.

    @PluginMethod
    fun energiyaHolat(call: PluginCall) {
        // Energy permission is reported as granted only when Health Connect is "ok" and HcManba
        // confirms its separate energy permission.
        bridge.execute {
            val hc = HcManba.holat(context)
            call.resolve(
                JSObject()
                    .put("hc", hc)
                    .put("granted", hc == "ok" && HcManba.energiyaRuxsatBor(context))
            )
        }
    }

    @PluginMethod
    fun energiyaUlash(call: PluginCall) {
        bridge.execute {
            // Resolves without a dialog in two cases: Health Connect is unusable, or energy
            // permission is already held.
            if (HcManba.holat(context) != "ok") {
                call.resolve(JSObject().put("granted", false).put("hc", HcManba.holat(context)))
                return@execute
            }
            if (HcManba.energiyaRuxsatBor(context)) {
                call.resolve(JSObject().put("granted", true).put("hc", "ok"))
                return@execute
            }
            // Uses the RUXSAT_E permission set, so energy access is asked for separately from step
            // access.
            val intent = HcManba.ruxsatShartnoma().createIntent(context, HcManba.RUXSAT_E)
            activity.runOnUiThread {
                try {
                    startActivityForResult(call, intent, "energiyaJavobi")
                } catch (e: Exception) {
                    call.resolve(JSObject().put("granted", false).put("hc", "ok"))
                }
            }
        }
    }

    @ActivityCallback
    fun energiyaJavobi(call: PluginCall?, result: ActivityResult) {
        if (call == null) return
        // The result code is ignored, and the grant is read again from Health Connect before
        // resolving.
        bridge.execute {
            call.resolve(JSObject().put("granted", HcManba.energiyaRuxsatBor(context)).put("hc", "ok"))
        }
    }

    @PluginMethod
    fun getEnergy(call: PluginCall) {
        // The day count is clamped: n=30 gives 14, n=0 gives 1, and a missing n gives 7.
        val days = (call.getInt("n", 7) ?: 7).coerceIn(1, 14)
        bridge.execute {
            val rows = HcManba.energiya(context, days)
            // A null result is reported as not granted, with an empty list of days.
            if (rows == null) {
                call.resolve(JSObject().put("granted", false).put("kunlar", JSArray()))
                return@execute
            }
            val arr = JSArray()
            // Each day becomes one object holding its date plus every key and value from that
            // day's map.
            for ((sana, m) in rows) {
                val o = JSObject().put("sana", sana)
                for ((k, v) in m) o.put(k, v)
                arr.put(o)
            }
            call.resolve(JSObject().put("granted", true).put("kunlar", arr))
        }
    }

    // -----------------------------------------------------------------------------
    //  BOSHQA MANBA ILOVALARINI OCHISH
    //  O'rnatilmagan bo'lsa Play Market'ga o'tadi.

    @PluginMethod
    fun openHealthConnect(call: PluginCall) {
        // If Health Connect cannot be opened, the fallback is its store page for the
        // HcManba.PROVIDER package.
        try {
            activity.startActivity(HcManba.ochishIntent(context))
            call.resolve()
        } catch (e: Exception) {
            ochPlay(call, HcManba.PROVIDER)
        }
    }

    @PluginMethod
    fun openGoogleFit(call: PluginCall) {
        try {
            activity.startActivity(HcManba.fitIntent())
            call.resolve()
        } catch (e: Exception) {
            ochPlay(call, HcManba.FIT)
        }
    }

    /**
     * Opens the store page with ACTION_VIEW and rejects with "ochilmadi" only when even that
     * launch fails.
     */
    private fun ochPlay(call: PluginCall, paketi: String) {
        try {
            activity.startActivity(
                android.content.Intent(
                    android.content.Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$paketi")
                )
            )
            call.resolve()
        } catch (e: Exception) {
            call.reject("ochilmadi")
        }
    }

    /**
     * Foydalanuvchi tugmasi: hisoblashni yoqish/o'chirish.
     * Sensor yoki Health Connect ruxsati bo'lmasa yoqilmaydi.
     */
    @PluginMethod
    fun setEnabled(call: PluginCall) {
        bridge.execute {
            // Counting is enabled only when "on" is true and either the sensor is present and
            // permitted or HC read permission is held. For example, on=true with neither source
            // stores false and stops the listener.
            val yoq = call.getBoolean("on", false) == true &&
                ((sensorRuxsat() && sensorBor()) || HcManba.ruxsatBor(context))
            QadamOmbor.yoq(context, yoq)
            if (yoq) {
                try { QadamOmbor.yangila(context) } catch (e: Exception) { }
                jonliBosh()
            } else {
                // Turning counting off also unregisters the live listener and records the last
                // reading again.
                jonliTo()
            }
            call.resolve(JSObject().put("enabled", yoq))
        }
    }

    @PluginMethod
    fun getToday(call: PluginCall) {
        bridge.execute {
            try {
                // The date is taken from the last element of kunlar; any exception, from natija or
                // from an empty list, ends in a reject.
                val n = QadamOmbor.natija(context, 1)
                val now = System.currentTimeMillis()
                call.resolve(
                    JSObject()
                        .put("qadam", n.bugun)
                        .put("oxirgiYangilanish", now)
                        .put("sana", n.kunlar.last().first)
                        .put("source", n.manba)
                        .put("hcToday", n.hcYozuv)
                        .put("sensorQadam", n.sensorBugun)
                        .put("hcQadam", n.hcBugun)
                )
            } catch (_: Exception) {
                call.reject("qadam o'qilmadi")
            }
        }
    }

    @PluginMethod
    fun getDays(call: PluginCall) {
        // Up to 60 days can be requested here, compared with 14 for energy.
        val days = (call.getInt("n", 7) ?: 7).coerceIn(1, 60)
        bridge.execute {
            try {
                val n = QadamOmbor.natija(context, days)
                val arr = JSArray()
                for ((sana, qadam) in n.kunlar) {
                    arr.put(JSObject().put("sana", sana).put("qadam", qadam))
                }
                call.resolve(
                    JSObject().put("kunlar", arr).put("source", n.manba)
                        .put("hcToday", n.hcYozuv)
                        .put("sensorQadam", n.sensorBugun)
                        .put("hcQadam", n.hcBugun)
                )
            } catch (_: Exception) {
                call.reject("qadam o'qilmadi")
            }
        }
    }

    /**
     * Tashxis matni: sensor, ruxsatlar, Health Connect va natija holati.
     */
    @PluginMethod
    fun diag(call: PluginCall) {
        bridge.execute {
            val sb = StringBuilder()
            // Appends "name: value" and a newline; StringBuilder prints a null value as "null".
            fun satr(nom: String, qiymat: Any?) {
                sb.append(nom).append(": ").append(qiymat).append('\n')
            }
            // A missing sensor service or a missing step counter both give null, which is shown as
            // "YO'Q".
            val sensorObj = (context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager)
                ?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
            satr("Android", "${android.os.Build.VERSION.RELEASE} (SDK ${android.os.Build.VERSION.SDK_INT}) " +
                "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}")
            satr("TYPE_STEP_COUNTER", sensorObj?.let { "bor (${it.vendor} ${it.name})" } ?: "YO'Q")
            satr("FEATURE_SENSOR_STEP_COUNTER", context.packageManager
                .hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER))
            satr("ACTIVITY_RECOGNITION", when {
                android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q -> "kerak emas (<29)"
                sensorRuxsat() -> "berilgan"
                else -> "BERILMAGAN"
            })
            satr("Avtomatik qadam yoqilgan", QadamOmbor.yoqilgan(context))
            satr("Jonli tinglash", if (jonli != null) "ishlayapti" else "yo'q")
            val f = QadamOmbor.hisob(context)
            f.oxirgi?.let {
                satr("Sensor oxirgi o'qish", "${it.v} @ ${java.util.Date(it.t)} (boot ${it.boot})")
            } ?: satr("Sensor oxirgi o'qish", "hali yo'q")
            satr("Sensor bugun", f.bugun(System.currentTimeMillis()))
            // The mark is stored as a millisecond string; an empty or non-numeric mark is shown as
            // "-".
            satr("Sensor javob bermagan (oxirgi)", QadamOmbor.belgiOqi(context, "sensor_null")
                .toLongOrNull()?.let { java.util.Date(it).toString() } ?: "-")
            // The mark is expected as "millis rest". For example "123 ok" becomes Date(123)
            // followed by " ok"; if the first token is not a number, the raw text is shown.
            satr("WorkManager oxirgi", QadamOmbor.belgiOqi(context, "ish")
                .takeIf { it.isNotEmpty() }?.let { matn ->
                    val v = matn.substringBefore(' ').toLongOrNull()
                    v?.let { java.util.Date(it).toString() + " " + matn.substringAfter(' ') } ?: matn
                } ?: "hali ishlamagan")
            satr("Telefon yoqilgan", java.util.Date(QadamOmbor.bootAt()))
            val hc = HcManba.holat(context)
            satr("Health Connect", hc)
            // Health Connect details are added only when its status is "ok".
            if (hc == "ok") {
                satr("HC ruxsati (READ_STEPS)", if (HcManba.ruxsatBor(context)) "berilgan" else "BERILMAGAN")
                val bugun = HcManba.bugunYozuvlar(context)
                satr("HC bugungi yozuvlar", bugun?.let { "${it.soni} ta, jami ${it.jami}" } ?: "o'qilmadi")
                satr("HC manbalari (dataOrigin)",
                    bugun?.manbalar?.joinToString(", ")?.ifEmpty { "yo'q" } ?: "-")
            }
            satr("HC ruxsat oynasi javobi", QadamOmbor.belgiOqi(context, "hc_javob").ifEmpty { "-" })
            satr("Google Fit", if (HcManba.fitOrnatilgan(context)) "o'rnatilgan" else "yo'q")
            // A failure in natija writes "xato" instead of failing the whole report.
            try {
                val n = QadamOmbor.natija(context, 1, false)
                satr("Natija bugun", "${n.bugun} (manba: ${n.manba.ifEmpty { "-" }}, " +
                    "sensor ${n.sensorBugun}, HC ${n.hcBugun})")
            } catch (e: Exception) {
                satr("Natija", "xato")
            }
            call.resolve(JSObject().put("matn", sb.toString()))
        }
    }

    // -----------------------------------------------------------------------------

    /** Ilova ochiqligida qadam sensorini jonli tinglash. */
    @Synchronized
    private fun jonliBosh() {
        // load and handleOnResume (UI thread) and yakun and setEnabled (bridge thread) all call this,
        // so without this check, made under the lock, a second listener would be registered on top
        // of the first.
        if (jonli != null) return
        // Listening starts only when counting is enabled, a sensor exists and permission is held.
        // A failed check leaves jonli null, so a later call can try again.
        if (!QadamOmbor.yoqilgan(context) || !sensorBor() || !sensorRuxsat()) return
        val sm = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return
        val s = sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) ?: return
        // The boot count is stored with each snapshot; -1 marks it as unreadable, for example when
        // the setting is absent.
        val boot = try {
            android.provider.Settings.Global.getInt(
                context.contentResolver, android.provider.Settings.Global.BOOT_COUNT
            )
        } catch (e: Exception) { -1 }
        val l = object : SensorEventListener {
            // The throttle timestamp belongs to this listener instance and starts at 0, so the
            // first event after any registration is always sent.
            var oxirgiXabar = 0L
            override fun onSensorChanged(event: SensorEvent) {
                // The step counter reports a cumulative count in values[0]; every event is
                // recorded through qayd with false, even when no message is sent.
                if (event.values.isEmpty()) return
                val h = QadamOmbor.qayd(
                    context, Snapshot(System.currentTimeMillis(), event.values[0].toLong(), boot), false
                )
                // Sahifaga xabar 3 soniyada ko'pi bilan bir marta yuboriladi.
                val now = System.currentTimeMillis()
                // For example, after a send at time t, an event at t+2500 ms is recorded but not
                // sent, and an event at t+3001 ms is sent.
                if (now - oxirgiXabar > 3_000) {
                    oxirgiXabar = now
                    notifyListeners("qadam", JSObject().put("sensor", h.bugun(now)))
                }
            }
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        // jonli is set only if registration succeeds; a failed registration leaves it null.
        if (sm.registerListener(l, s, SensorManager.SENSOR_DELAY_NORMAL)) jonli = l
    }

    @Synchronized
    private fun jonliTo() {
        // Tinglash to'xtatiladi va oxirgi o'qish qayta qayd etiladi.
        val l = jonli ?: return
        // Cleared first so the field shows no listener even if unregistering throws.
        jonli = null
        try {
            (context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager)
                ?.unregisterListener(l)
        } catch (e: Exception) { }
        try {
            // The last stored snapshot is passed to qayd again with true.
            QadamOmbor.hisob(context).oxirgi?.let { QadamOmbor.qayd(context, it, true) }
        } catch (e: Exception) { }
    }

    override fun load() {
        super.load()
        // Starts live listening when the plugin loads, if counting is already enabled and
        // permitted.
        jonliBosh()
    }

    override fun handleOnResume() {
        super.handleOnResume()
        jonliBosh()
        // The refresh runs on the bridge executor, and only when counting is enabled; its failures
        // are ignored.
        if (QadamOmbor.yoqilgan(context)) bridge.execute {
            try { QadamOmbor.yangila(context) } catch (e: Exception) { }
        }
    }

    override fun handleOnPause() {
        // Stops the listener before the base pause handling, so the sensor is not listened to
        // while the app is paused.
        jonliTo()
        super.handleOnPause()
    }
}
