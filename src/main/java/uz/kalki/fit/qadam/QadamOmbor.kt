package uz.kalki.fit.qadam

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Qadam hisobini saqlash va fon ishini boshqarish; manba sifatida
 * tizimning o‘z Step Counter sensori ishlatiladi.
 */
object QadamOmbor {
    const val ISH = "kf_qadam_snapshot"
    private const val PREF = "kf_qadam"
    private const val K_HISOB = "hisob"
    private const val K_YOQ = "yoqilgan"
    /**
     * Serialises the read-parse-write of K_HISOB between the worker and UI calls in this process.
     */
    private val lock = Any()

    private fun sp(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /** Qadam manbası: yagona joy. */
    fun manba(ctx: Context): JamiManba = SensorManba(ctx.applicationContext)

    fun yoqilgan(ctx: Context): Boolean = sp(ctx).getBoolean(K_YOQ, false)

    /**
     * This is the boot instant in wall-clock time; it shifts if the user changes the clock.
     */
    fun bootAt(): Long = System.currentTimeMillis() - SystemClock.elapsedRealtime()

    fun hisob(ctx: Context): QadamHisob = synchronized(lock) {
        QadamHisob.oqi(sp(ctx).getString(K_HISOB, null))
    }

    /** Formatsiz diagnostika maydoni (ish/sensor/xato) — pref nomi shu yerdan olinadi. */
    fun belgi(ctx: Context, k: String, v: String) {
        sp(ctx).edit().putString("d_$k", v).apply()
    }

    fun belgiOqi(ctx: Context, k: String): String = sp(ctx).getString("d_$k", "") ?: ""

    /** Yangi snapshot qayd qiladi va saqlaydi. */
    fun qayd(ctx: Context, s: Snapshot, saqla: Boolean = true): QadamHisob = synchronized(lock) {
        val p = sp(ctx)
        val h = QadamHisob.oqi(p.getString(K_HISOB, null))
        h.qayd(s, bootAt())
        val now = System.currentTimeMillis()
        // When saqla is false, the history is saved at most once every 15 s. A skipped save loses
        // no steps, because the next call re-reads the stored baseline and counts from it.
        // oxirgiSaqlash lives in memory, so the first call in a process always saves.
        if (saqla || now - oxirgiSaqlash > 15_000) {
            p.edit()
                .putString(K_HISOB, h.yoz())
                .putString("d_sensor", "${s.v}@${s.t}")
                .apply()
            oxirgiSaqlash = now
        }
        h
    }

    private var oxirgiSaqlash = 0L

    /** Hozirgi sensor qiymatini olib qayd qiladi. */
    fun yangila(ctx: Context): QadamHisob {
        val m = manba(ctx)
        val s = if (m.mavjud() && m.ruxsatBor()) m.oqi() else null
        return if (s != null) qayd(ctx, s, saqla = false)
        else { belgi(ctx, "sensor_null", System.currentTimeMillis().toString()); hisob(ctx) }
    }

    /**
     * UI uchun natija.
     * bugun = sensor va HC dan kattasi; manba = hozirgi bugungi songa kim berayotganidan.
     */
    data class Natija(
        val kunlar: List<Pair<String, Long>>,
        val bugun: Long,
        val manba: String, // "hc" | "sensor" | "" (ikkalasi yo‘q)
        val hcBugun: Long,
        val sensorBugun: Long,
        val hcYozuv: Int,
    )

    /**
     * n kunlik ro‘yxat + bugungi son. HC ruxsat bo‘lsa, har kun uchun kattasi olinadi.
     * @param sensorOqi false bo‘lsa — sensor O‘QILMAYDI.
     */
    fun natija(ctx: Context, n: Int, sensorOqi: Boolean = true): Natija {
        val now = System.currentTimeMillis()
        val h = if (sensorOqi) yangila(ctx) else hisob(ctx)
        val rows = h.oxirgiKunlar(now, n)
        val hcOn = HcManba.holat(ctx) == "ok" && HcManba.ruxsatBor(ctx)
        val hc = if (hcOn) HcManba.kunlar(ctx, n) else null
        val bugunKey = rows.lastOrNull()?.first
        val hcYozuv = if (hcOn) HcManba.bugunYozuvlar(ctx)?.soni ?: 0 else 0
        val birga = if (hc != null) {
            // Per-day maximum, not a sum, so the same steps are not counted twice.
            rows.map { (k, v) -> k to maxOf(v, hc[k] ?: 0L) }
        } else rows
        // sensorning bugungi soni — HC bilan birlashtirilmagan ro‘yxatdan
        val sensorBugun = rows.lastOrNull()?.second ?: 0L
        /**
         * HC's figure for today counts only when it has records for today.
         */
        val hcBugun = if (hcYozuv > 0) hc?.values?.lastOrNull() ?: 0L else 0L
        val bugun = maxOf(sensorBugun, hcBugun)
        val manba = when {
            bugun <= 0L -> ""
            // On a tie, "hc" is reported.
            hcBugun >= sensorBugun -> "hc"
            else -> "sensor"
        }
        val kunlar = birga.toMutableList().also {
            // The last row is replaced by the merged value for today.
            if (bugunKey != null && it.isNotEmpty()) it[it.size - 1] = bugunKey to bugun
        }
        return Natija(kunlar, bugun, manba, hcBugun, sensorBugun, hcYozuv)
    }

    /** Yoqish/o‘chirish. */
    fun yoq(ctx: Context, on: Boolean) {
        sp(ctx).edit().putBoolean(K_YOQ, on).apply()
        val wm = WorkManager.getInstance(ctx.applicationContext)
        if (on && manba(ctx).mavjud()) {
            // KEEP leaves an existing schedule as it is; 15 minutes is WorkManager's minimum
            // periodic interval.
            wm.enqueueUniquePeriodicWork(
                ISH,
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(QadamWorker::class.java, 15, TimeUnit.MINUTES).build(),
            )
        } else {
            wm.cancelUniqueWork(ISH)
        }
    }

}
