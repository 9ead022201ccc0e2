package uz.kalki.fit.qadam

import java.time.Instant
import java.time.ZoneId
import java.util.TreeMap

/** Qadam tarixini kunlar bo‘yicha saqlovchi sap hisobchi. */
class QadamHisob(private val zone: ZoneId = ZoneId.systemDefault()) {

    var oxirgi: Snapshot? = null
        private set

    /** lok kun(YYYY-MM-DD) → qadam. TreeMap tartibi — eski→yangi. */
    val kunlar = TreeMap<String, Long>()

    fun kun(t: Long): String =
        Instant.ofEpochMilli(t).atZone(zone).toLocalDate().toString()

    private fun keyingiYarimTun(t: Long): Long =
        Instant.ofEpochMilli(t).atZone(zone).toLocalDate()
            .plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()

    private fun qosh(d: String, n: Long) {
        if (n > 0) kunlar[d] = (kunlar[d] ?: 0L) + n
    }

    /**
     * Yangi snapshot qayd qilinadi. Qaytaradi: shu chaqiriqda qo‘shilgan qadam.
     */
    fun qayd(s: Snapshot, bootAt: Long = -1L): Long {
        // Negative readings are dropped before the baseline moves, so the next delta is still
        // measured from the last valid reading.
        if (s.v < 0L) return 0L
        val r = oxirgi
        // The baseline advances even when this call adds nothing, so a later reading never counts
        // these steps again.
        oxirgi = s

        // birinchi o‘qish: faqat baseline. Agar qurilma shu kuni yongan bo‘lsa,
        // sensordagi butun qiymat (MAX_KUNIGA bilan cheklangan) BUGUNGA yoziladi;
        // aks holda hech narsa qo‘shilmaydi.
        if (r == null) {
            // Seeding happens only when the boot time falls on the reading's local day; otherwise
            // the counter may hold steps from earlier days.
            if (bootAt > 0L && kun(bootAt) == kun(s.t) && s.v > 0L) {
                val seed = s.v.coerceAtMost(MAX_KUNIGA)
                qosh(kun(s.t), seed)
                return seed
            }
            return 0L
        }

        // A plain difference is used only while the counter has not dropped and the boot ids
        // match, or either boot id is unknown (below 0).
        val delta = if (
            s.v >= r.v && (s.boot < 0 || r.boot < 0 || s.boot == r.boot)
        ) {
            s.v - r.v
        } else {
            // reboot / sensor qayta boshlangan: joriy qiymat to‘liq qo‘shiladi.
            s.v
        }
        if (delta <= 0) return 0L

        // qattiq gard: oraliqdagi har bir kun uchun MAX_KUNIGA dan ko'p qadam
        // yozilmaydi (sensor glitch/reboot-zo'riqishda qadam oshib ketmasin).
        val dtForCap = s.t - r.t
        // Allows one extra day for partial days. A 30 h gap gives 30/24 = 1, plus 1, so 200,000 at
        // most; a negative gap gives 100,000.
        val perPeriod = MAX_KUNIGA * (dtForCap.coerceAtLeast(0L) / DAY_MS + 1)
        val cap = if (delta > perPeriod) perPeriod else delta

        taqsim(r.t, s.t, cap)
        tozala(s.t)
        return cap
    }

    /** delta ni oraliq bo‘yicha (har kunga tushgan vaqtga mutanosib) kunlarga tarqatadi. */
    private fun taqsim(t0: Long, t1: Long, n: Long) {
        // If the clock went back or did not move, everything goes to the day of t1.
        if (t1 <= t0) {
            qosh(kun(t1), n); return
        }
        var cur = t0
        val total = (t1 - t0).toDouble()
        var left = n
        while (left > 0) {
            val yt = keyingiYarimTun(cur)
            if (yt >= t1) {
                qosh(kun(cur), left); return
            }
            // Share is proportional to time. For 23:00→01:00 and n = 120: 1 h of 2 h gives 60 to
            // the first day, and the last day takes the remainder, so the days always sum to n.
            val part = Math.round((yt - cur) * n / total).coerceAtMost(left)
            qosh(kun(cur), part)
            left -= part
            cur = yt
        }
    }

    private fun tozala(t: Long) {
        val cutoff = Instant.ofEpochMilli(t).atZone(zone).toLocalDate()
            .minusDays(SAQLASH_KUN.toLong()).toString()
        // ISO date strings compare correctly as text for four-digit years; keeps SAQLASH_KUN days
        // before t's local date.
        while (kunlar.isNotEmpty() && kunlar.firstKey() < cutoff) kunlar.pollFirstEntry()
    }

    fun bugun(t: Long): Long = kunlar[kun(t)] ?: 0L

    /** Oxirgi n kun (eski→yangi). Qadami yo‘q kunlar 0 bilan to‘ldiriladi. */
    fun oxirgiKunlar(t: Long, n: Int): List<Pair<String, Long>> {
        val today = Instant.ofEpochMilli(t).atZone(zone).toLocalDate()
        // Today is always the last element; n <= 0 gives an empty list.
        return (n - 1 downTo 0).map { i ->
            val k = today.minusDays(i.toLong()).toString()
            k to (kunlar[k] ?: 0L)
        }
    }

    fun yoz(): String {
        val s = oxirgi
        // Format is "t,v,boot|day=n;day=n"; the part before "|" is empty when there is no
        // snapshot.
        val a = if (s == null) "" else "${s.t},${s.v},${s.boot}"
        val b = kunlar.entries.joinToString(";") { "${it.key}=${it.value}" }
        return "$a|$b"
    }

    companion object {
        const val SAQLASH_KUN = 400
        /** Bir kunga yoziladigan eng ko‘p qadam. */
        const val MAX_KUNIGA = 100_000L
        // Bir kun, millisekundda.
        const val DAY_MS = 86_400_000L

        /**
         * Malformed pieces are skipped silently; a null or empty string gives an empty history.
         */
        fun oqi(s: String?, zone: ZoneId = ZoneId.systemDefault()): QadamHisob {
            val h = QadamHisob(zone)
            if (s.isNullOrEmpty()) return h
            val q = s.split("|", limit = 2)
            q[0].split(",").let {
                if (it.size == 3) {
                    val t = it[0].toLongOrNull(); val v = it[1].toLongOrNull(); val b = it[2].toIntOrNull()
                    if (t != null && v != null && b != null) h.oxirgi = Snapshot(t, v, b)
                }
            }
            if (q.size == 2 && q[1].isNotEmpty()) {
                for (part in q[1].split(";")) {
                    val kv = part.split("=")
                    if (kv.size == 2) {
                        val v = kv[1].toLongOrNull()
                        // The regex checks only the shape of the date, not that it is a valid day.
                        if (v != null && kv[0].matches(Regex("\\d{4}-\\d{2}-\\d{2}")) && v >= 0) {
                            h.kunlar[kv[0]] = v
                        }
                    }
                }
            }
            return h
        }
    }
}
