package uz.kalki.fit.qadam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.time.Instant;
import java.time.ZoneOffset;

public class QadamHisobTest {
    private static final long SOAT = 3_600_000L;
    private static final long T = Instant.parse("2026-03-10T10:00:00Z").toEpochMilli();

    private static QadamHisob yangi() {
        return new QadamHisob(ZoneOffset.UTC);
    }

    @Test
    public void firstReadingSeedsOnlyOnTheBootDay() {
        QadamHisob h = yangi();
        assertEquals(800, h.qayd(new Snapshot(T, 800, 3), T - 2 * SOAT));
        assertEquals(800, h.bugun(T));
        QadamHisob eski = yangi();
        assertEquals(0, eski.qayd(new Snapshot(T, 800, 3), T - 24 * SOAT));
        assertEquals(0, eski.bugun(T));
        assertEquals(QadamHisob.MAX_KUNIGA, yangi().qayd(new Snapshot(T, 500_000, 3), T - SOAT));
    }

    @Test
    public void deltaRebootLowerValueAndNegativeReading() {
        QadamHisob h = yangi();
        h.qayd(new Snapshot(T, 1000, 3), -1);
        assertEquals(600, h.qayd(new Snapshot(T + SOAT, 1600, 3), -1));
        assertEquals(250, h.qayd(new Snapshot(T + 2 * SOAT, 250, 4), -1)); // reboot: a new boot id
        assertEquals(100, h.qayd(new Snapshot(T + 3 * SOAT, 100, -1), -1)); // the counter went down
        assertEquals(0, h.qayd(new Snapshot(T + 4 * SOAT, -5, 4), -1));
        assertEquals(100, h.getOxirgi().getV());
        assertEquals(950, h.bugun(T));
    }

    @Test
    public void capPerPeriod() {
        QadamHisob h = yangi();
        h.qayd(new Snapshot(T, 0, 1), -1);
        assertEquals(QadamHisob.MAX_KUNIGA, h.qayd(new Snapshot(T + SOAT, 150_000, 1), -1));
        h.qayd(new Snapshot(T + 2 * SOAT, 0, 2), -1);
        assertEquals(2 * QadamHisob.MAX_KUNIGA, h.qayd(new Snapshot(T + 32 * SOAT, 900_000, 2), -1));
    }

    @Test
    public void spanAcrossMidnightIsSplitByTime() {
        QadamHisob h = yangi();
        long kech = Instant.parse("2026-03-10T23:00:00Z").toEpochMilli();
        h.qayd(new Snapshot(kech, 1000, 1), -1);
        h.qayd(new Snapshot(kech + 2 * SOAT, 1120, 1), -1);
        assertEquals(60, (long) h.getKunlar().get("2026-03-10"));
        assertEquals(60, (long) h.getKunlar().get("2026-03-11"));
        QadamHisob orqaga = yangi();
        orqaga.qayd(new Snapshot(kech, 10, 1), -1);
        orqaga.qayd(new Snapshot(kech - SOAT, 30, 1), -1);
        assertEquals(20, orqaga.bugun(kech));
    }

    @Test
    public void daysOlderThanSaqlashKunArePruned() {
        QadamHisob h = QadamHisob.Companion.oqi("|2024-01-01=5;2026-03-09=7", ZoneOffset.UTC);
        h.qayd(new Snapshot(T, 10, 1), -1);
        h.qayd(new Snapshot(T + SOAT, 20, 1), -1);
        assertNull(h.getKunlar().get("2024-01-01"));
        assertEquals(7, (long) h.getKunlar().get("2026-03-09"));
        assertEquals(3, h.oxirgiKunlar(T, 3).size());
        assertEquals("2026-03-09=7", h.oxirgiKunlar(T, 2).get(0).getFirst() + "=" + h.oxirgiKunlar(T, 2).get(0).getSecond());
    }

    @Test
    public void yozOqiRoundTripSkipsMalformedPieces() {
        QadamHisob h = yangi();
        h.qayd(new Snapshot(T, 10, 2), -1);
        h.qayd(new Snapshot(T + SOAT, 40, 2), -1);
        QadamHisob b = QadamHisob.Companion.oqi(h.yoz(), ZoneOffset.UTC);
        assertEquals(h.getOxirgi(), b.getOxirgi());
        assertEquals(h.getKunlar(), b.getKunlar());
        QadamHisob s = QadamHisob.Companion.oqi("1,x,2|2026-03-10=5;garbage;26-3-1=4;2026-03-11=-2;2026-03-12=x", ZoneOffset.UTC);
        assertNull(s.getOxirgi());
        assertEquals("{2026-03-10=5}", s.getKunlar().toString());
        assertEquals(0, QadamHisob.Companion.oqi(null, ZoneOffset.UTC).getKunlar().size());
    }
}
