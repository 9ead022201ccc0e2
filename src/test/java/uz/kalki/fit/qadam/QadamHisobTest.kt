/*
 * Checks QadamHisob, which turns cumulative step counter readings into per-day totals in a given
 * zone, here UTC. qayd takes a Snapshot of time, counter value and boot id, plus an optional boot
 * time, and returns the steps it counted. The state it keeps, the last reading and the day map, is
 * written and read back through yoz and oqi.
 */
package uz.kalki.fit.qadam

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.time.Instant
import java.time.ZoneOffset

class QadamHisobTest {
    /**
     * One hour in milliseconds; t is 10:00 UTC.
     */
    private val soat = 3_600_000L
    private val t = Instant.parse("2026-03-10T10:00:00Z").toEpochMilli()

    private fun yangi() = QadamHisob(ZoneOffset.UTC)

    @Test
    fun firstReadingSeedsOnlyOnTheBootDay() {
        val h = yangi()
        // A first reading counts in full only when the boot time falls on that same day: two hours
        // back gives 800, while a boot 24 h back gives 0, and 500000 steps are capped to
        // MAX_KUNIGA.
        assertEquals(800L, h.qayd(Snapshot(t, 800, 3), t - 2 * soat))
        assertEquals(800L, h.bugun(t))
        assertEquals(0L, yangi().qayd(Snapshot(t, 800, 3), t - 24 * soat))
        assertEquals(QadamHisob.MAX_KUNIGA, yangi().qayd(Snapshot(t, 500_000, 3), t - soat))
    }

    @Test
    fun deltaRebootLowerValueAndNegativeReading() {
        val h = yangi()
        // The steps are: 1000 to 1600 counts 600; a new boot id counts all of 250; a drop to 100
        // counts 100; a negative value counts 0 and is not kept as the last reading, so 600 + 250
        // + 100 = 950.
        h.qayd(Snapshot(t, 1000, 3))
        assertEquals(600L, h.qayd(Snapshot(t + soat, 1600, 3)))
        assertEquals(250L, h.qayd(Snapshot(t + 2 * soat, 250, 4))) // a new boot id
        assertEquals(100L, h.qayd(Snapshot(t + 3 * soat, 100, -1))) // the counter went down
        assertEquals(0L, h.qayd(Snapshot(t + 4 * soat, -5, 4)))
        assertEquals(100L, h.oxirgi!!.v)
        assertEquals(950L, h.bugun(t))
    }

    @Test
    fun capPerPeriod() {
        val h = yangi()
        h.qayd(Snapshot(t, 0, 1))
        // One hour can add at most one MAX_KUNIGA; after a 30-hour gap, the 900000 jump is capped
        // at twice that.
        assertEquals(QadamHisob.MAX_KUNIGA, h.qayd(Snapshot(t + soat, 150_000, 1)))
        h.qayd(Snapshot(t + 2 * soat, 0, 2))
        assertEquals(2 * QadamHisob.MAX_KUNIGA, h.qayd(Snapshot(t + 32 * soat, 900_000, 2)))
    }

    @Test
    fun spanAcrossMidnightIsSplitByTime() {
        val h = yangi()
        val kech = Instant.parse("2026-03-10T23:00:00Z").toEpochMilli()
        // 120 steps from 23:00 to 01:00 split 60/60 by time; a reading earlier in time than the
        // last one still counts its difference of 20 to that day.
        h.qayd(Snapshot(kech, 1000, 1))
        h.qayd(Snapshot(kech + 2 * soat, 1120, 1))
        assertEquals("{2026-03-10=60, 2026-03-11=60}", h.kunlar.toString())
        val orqaga = yangi()
        orqaga.qayd(Snapshot(kech, 10, 1))
        orqaga.qayd(Snapshot(kech - soat, 30, 1))
        assertEquals(20L, orqaga.bugun(kech))
    }

    @Test
    fun daysOlderThanSaqlashKunArePruned() {
        // oqi reads "last|day=count;…"; the 2024 day is dropped once a new reading is counted, and
        // oxirgiKunlar fills the missing day with 0.
        val h = QadamHisob.oqi("|2024-01-01=5;2026-03-09=7", ZoneOffset.UTC)
        h.qayd(Snapshot(t, 10, 1))
        h.qayd(Snapshot(t + soat, 20, 1))
        assertEquals("{2026-03-09=7, 2026-03-10=10}", h.kunlar.toString())
        assertEquals(listOf("2026-03-08" to 0L, "2026-03-09" to 7L, "2026-03-10" to 10L), h.oxirgiKunlar(t, 3))
    }

    @Test
    fun yozOqiRoundTripSkipsMalformedPieces() {
        val h = yangi()
        h.qayd(Snapshot(t, 10, 2))
        h.qayd(Snapshot(t + soat, 40, 2))
        val b = QadamHisob.oqi(h.yoz(), ZoneOffset.UTC)
        assertEquals(h.oxirgi, b.oxirgi)
        assertEquals(h.kunlar, b.kunlar)
        // A last reading that will not parse gives null, while bad, short-dated, negative or
        // non-numeric day entries are skipped; null input gives an empty map.
        val s = QadamHisob.oqi("1,x,2|2026-03-10=5;garbage;26-3-1=4;2026-03-11=-2;2026-03-12=x", ZoneOffset.UTC)
        assertNull(s.oxirgi)
        assertEquals("{2026-03-10=5}", s.kunlar.toString())
        assertEquals(0, QadamHisob.oqi(null).kunlar.size)
    }
}
