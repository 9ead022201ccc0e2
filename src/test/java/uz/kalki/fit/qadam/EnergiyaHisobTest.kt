/*
 * Checks EnergiyaHisob's pure logic with no Android: which records count as trusted, how records
 * are cut into local days, and which source a day takes. Each record is built from local times at
 * +05:00 and turned into epoch milliseconds.
 */
package uz.kalki.fit.qadam

import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId

class EnergiyaHisobTest {
    /**
     * Tashkent runs at +05:00, the offset used by yoz, so local midnight falls where the
     * timestamps suggest.
     */
    private val z = ZoneId.of("Asia/Tashkent")
    private val d = LocalDate.of(2026, 3, 10)

    private fun yoz(paket: String, tur: Int, bosh: String, oxir: String, kkal: Double) = EnergiyaHisob.Yoz(paket, tur,
        OffsetDateTime.parse("${bosh}+05:00").toInstant().toEpochMilli(), OffsetDateTime.parse("${oxir}+05:00").toInstant().toEpochMilli(), kkal)

    /**
     * The source chosen for 10 March, or null when that day has no entry.
     */
    private fun manba(vararg y: EnergiyaHisob.Yoz) = EnergiyaHisob.kunlar(y.toList(), listOf(d), z)["2026-03-10"]?.manba

    @Test
    fun trustByTypeAndPackage() {
        // Type 4 is trusted from any package, and type 2 only from com.zepp.app; TELEFON_FIT with
        // type 1 is not trusted.
        assertEquals(listOf(true, true, false, false), listOf(yoz("com.example", 4, "2026-03-10T08:00", "2026-03-10T09:00", 1.0),
            yoz("com.zepp.app", 2, "2026-03-10T08:00", "2026-03-10T09:00", 1.0), yoz("com.example", 2, "2026-03-10T08:00", "2026-03-10T09:00", 1.0),
            yoz(EnergiyaHisob.TELEFON_FIT, 1, "2026-03-10T08:00", "2026-03-10T09:00", 1.0)).map { EnergiyaHisob.ishonchli(it) })
    }

    @Test
    fun splitAtLocalMidnightAndRoundedHours() {
        // The 22:00–02:00 record of 400 kcal splits 200/200, with 2.0 hours on each side; 55.5
        // kcal rounds to 56 over 1.5 hours; the fourth day has no records and no entry.
        val k = EnergiyaHisob.kunlar(listOf(yoz("com.zepp.app", 0, "2026-03-10T22:00", "2026-03-11T02:00", 400.0),
            yoz("com.zepp.app", 0, "2026-03-12T08:00", "2026-03-12T09:30", 55.5)), (0L..3L).map { d.plusDays(it) }, z)
        assertEquals(listOf(EnergiyaHisob.Kun("2026-03-10", 200, 2.0, "com.zepp.app"), EnergiyaHisob.Kun("2026-03-11", 200, 2.0, "com.zepp.app"),
            EnergiyaHisob.Kun("2026-03-12", 56, 1.5, "com.zepp.app")), k.values.toList())
    }

    @Test
    fun longestTimeWinsAndATieGoesToMoreKcal() {
        // Two hours beat one hour despite fewer kcal; at a tie of one hour, b's 60 beats a's 50,
        // and c's zero-length record loses despite 900 kcal.
        assertEquals("a", manba(yoz("a", 1, "2026-03-10T08:00", "2026-03-10T10:00", 50.0), yoz("b", 1, "2026-03-10T08:00", "2026-03-10T09:00", 500.0)))
        assertEquals("b", manba(yoz("a", 1, "2026-03-10T08:00", "2026-03-10T09:00", 50.0), yoz("b", 1, "2026-03-10T10:00", "2026-03-10T11:00", 60.0),
            yoz("c", 1, "2026-03-10T11:00", "2026-03-10T11:00", 900.0)))
    }
}
