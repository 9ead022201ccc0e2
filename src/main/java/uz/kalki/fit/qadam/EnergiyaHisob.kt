package uz.kalki.fit.qadam

import java.time.LocalDate
import java.time.ZoneId

// Energiya yozuvlarini kunlar bo'yicha hisoblash.
object EnergiyaHisob {

    // Bitta energiya yozuvi: paket, tur, vaqt oralig'i (ms) va kkal.
    data class Yoz(
        val paket: String,
        val tur: Int,
        val bosh: Long,
        val oxir: Long,
        val kkal: Double,
    )

    // Telefon Fit ilovasidan boshqa, ishonchli tur yoki paketdagi yozuvlar hisobga olinadi.
    fun ishonchli(y: Yoz): Boolean =
        y.paket != TELEFON_FIT && (y.tur in ISHONCHLI_TUR || y.paket in ISHONCHLI_PAKET)

    data class Kun(val sana: String, val kkal: Long, val soat: Double, val manba: String)

    // Har kun uchun yozuvlar kun chegarasiga mutanosib bo'linadi va paket bo'yicha
    // yig'iladi; eng uzoq vaqtni qamragan (teng bo'lsa ko'proq kkal bergan) paket tanlanadi.
    fun kunlar(yoz: List<Yoz>, kunlar: List<LocalDate>, z: ZoneId): Map<String, Kun> {
        /**
         * Drops untrusted records, records with zero or negative length, and records with negative
         * kkal. A zero length would divide by zero when the share is computed below.
         */
        val jami = yoz.filter { ishonchli(it) && it.oxir > it.bosh && it.kkal >= 0 }
        val natija = LinkedHashMap<String, Kun>()
        for (kun in kunlar) {
            val a = kun.atStartOfDay(z).toInstant().toEpochMilli()
            // The day runs from local midnight to local midnight in z, so on clock-change days it
            // may be 23 or 25 hours long.
            val b = kun.plusDays(1).atStartOfDay(z).toInstant().toEpochMilli()
            // paket → [kkal, ms]
            val ys = HashMap<String, DoubleArray>()
            for (e in jami) {
                val o = maxOf(a, e.bosh)
                val o2 = minOf(b, e.oxir)
                if (o2 > o) {
                    // Share of the record inside this day. For example, a record from 22:00 to
                    // 02:00 worth 400 kkal gives 200 kkal to each day.
                    val q = (o2 - o).toDouble() / (e.oxir - e.bosh)
                    val s = ys.getOrPut(e.paket) { DoubleArray(2) }
                    s[0] += e.kkal * q
                    s[1] += (o2 - o).toDouble()
                }
            }
            // Only one package's total is reported per day; other packages are not added. A day
            // with no overlapping record gets no entry.
            val g = ys.maxWithOrNull(compareBy({ it.value[1] }, { it.value[0] })) ?: continue
            val sana = kun.toString()
            // Hours are rounded to one decimal, so 5 400 000 ms gives 1.5.
            natija[sana] = Kun(
                sana,
                Math.round(g.value[0]),
                Math.round(g.value[1] / 3_600_000.0 * 10) / 10.0,
                g.key,
            )
        }
        /**
         * Keys follow the order of kunlar.
         */
        return natija
    }

    const val TELEFON_FIT = "com.google.android.apps.fitness"

    // Ishonchli deb olinadigan tur kodlari.
    val ISHONCHLI_TUR = setOf(1, 4, 6, 7)

    // Energiyasi ishonchli hisoblanadigan ilova paketlari.
    val ISHONCHLI_PAKET = setOf(
        "com.huawei.health",
        "com.huawei.ohos.health",
        "com.xiaomi.wearable",
        "com.mi.health",
        "com.huami.watch.hmwatchmanager",
        "com.zepp.app",
        "com.garmin.android.apps.connectmobile",
        "com.fitbit.FitbitMobile",
        "fi.polar.polarflow",
        "com.suunto.connectivity.app",
        "com.yf.smart.coros.dist",
        "com.withings.wiscale2",
        "com.ouraring.oura",
        "com.whoop.android",
        "com.samsung.android.app.watchmanager",
        "com.google.android.apps.fitbit.pixelwatch",
        "com.heytap.health",
        "com.oneplus.health",
        "com.honor.health",
        "com.realme.link",
        "com.amazfit.android",
    )
}
