/*
 * Runs the Qadam plugin end to end, using the Qurilma step sensor, step and energy records seeded
 * into the HcXizmati stub, and WorkManager in test mode. Permissions are either granted before
 * Sahifa.och or granted through the dialog that Sahifa answers. Days are named relative to today
 * through kun, so the expected JSON follows the test's run date.
 */
package uz.kalki.fit.qadam

import android.Manifest
import android.health.connect.HealthPermissions
import androidx.work.testing.WorkManagerTestInitHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uz.kalki.fit.Qurilma
import uz.kalki.fit.Sahifa
import uz.kalki.fit.data
import uz.kalki.fit.stubs.HcXizmati
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class HealthConnectTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sh = "com.sec.android.app.shealth"

    @Before
    fun telefon() {
        Qurilma.qadamSensori()
        HcXizmati.ornat()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }

    /**
     * A record of type tur on the day kun days ago, from bosh to oxir local time, with value
     * qiymat, origin paket and device type qurilma.
     */
    private fun yoz(tur: String, kun: Int, bosh: String, oxir: String, qiymat: Int, paket: String, qurilma: Int = 0) =
        HcXizmati.qosh(JSONObject().put("tur", tur).put("kun", kun).put("bosh", bosh).put("oxir", oxir)
            .put("qiymat", qiymat).put("paket", paket).put("qurilma", qurilma))

    private fun kun(oldin: Long) = LocalDate.now().minusDays(oldin).toString()

    @Test
    fun isAvailableRequestPermissionAndDiagGoThroughHealthConnect() {
        // Of the two records for today, only the one from another package shows up in hcToday,
        // diag and the sources; the app's own 900 is left out.
        yoz("qadam", 0, "00:00", "00:01", 300, sh)
        yoz("qadam", 0, "00:00", "00:01", 900, app.packageName)
        val p = Sahifa.och()
        var h = data(p.chaqir("Qadam", "isAvailable"))
        assertEquals("ok false", h.getString("hc") + " " + h.getBoolean("hcGranted"))
        // Sahifa grants the dialog, so both the Health Connect and the sensor flags come back
        // true.
        h = data(p.chaqir("Qadam", "requestPermission"))
        assertTrue(h.getBoolean("hcGranted") && h.getBoolean("hcG") && h.getBoolean("sensorGranted"))
        assertEquals(1, h.getInt("hcToday"))
        assertTrue(QadamOmbor.belgiOqi(app, "hc_javob").endsWith(" -1"))
        val diag = data(p.chaqir("Qadam", "diag")).getString("matn")
        assertTrue(diag, "Health Connect: ok\nHC ruxsati (READ_STEPS): berilgan\nHC bugungi yozuvlar: 1 ta, jami 300\n" +
            "HC manbalari (dataOrigin): $sh" in diag)
    }

    @Test
    fun eachDayTakesTheLargerOfSensorAndHealthConnect() {
        Sahifa.ber(HealthPermissions.READ_STEPS, Manifest.permission.ACTIVITY_RECOGNITION)
        Qurilma.sensor(1000)
        yoz("qadam", 1, "10:00", "11:00", 4200, sh)
        yoz("qadam", 0, "00:00", "00:01", 300, sh)
        val p = Sahifa.och()
        data(p.chaqir("Qadam", "setEnabled", JSONObject("{on:true}")))
        // Yesterday has only Health Connect's 4200; today the sensor's 1000 beats Health Connect's
        // 300, so the source is sensor.
        val d = data(p.chaqir("Qadam", "getDays", JSONObject("{n:2}")))
        assertEquals("[{\"sana\":\"${kun(1)}\",\"qadam\":4200},{\"sana\":\"${kun(0)}\",\"qadam\":1000}] sensor",
            d.getJSONArray("kunlar").toString() + " " + d.getString("source"))
        yoz("qadam", 0, "00:00", "00:01", 5000, sh)
        // Adding 5000 brings Health Connect's sum for today to 5300, above 1000, so the source
        // turns to hc.
        val t = data(p.chaqir("Qadam", "getToday"))
        assertEquals("5300 hc", t.getString("qadam") + " " + t.getString("source"))
    }

    @Test
    fun energiyaPermissionAndDays() {
        // The Huawei record runs from 22:00 two days ago to 02:00 the next day, so it splits into
        // 200 kcal over 2 h on each day; yesterday's 1.5-hour records lose to it.
        yoz("jami", 2, "22:00", "02:00", 400, "com.huawei.health")
        yoz("faol", 2, "08:00", "09:00", 120, EnergiyaHisob.TELEFON_FIT, 1)
        yoz("jami", 1, "08:00", "09:30", 90, "com.example.kadam", 2)
        yoz("jami", 1, "08:00", "09:30", 70, "com.example.soat", 4)
        yoz("faol", 13, "08:00", "09:00", 10, "com.zepp.app")
        yoz("faol", 14, "08:00", "09:00", 10, "com.zepp.app")
        val p = Sahifa.och()
        assertEquals("{\"hc\":\"ok\",\"granted\":false}", data(p.chaqir("Qadam", "energiyaHolat")).toString())
        // The first energiyaUlash opens a dialog; the second finds the permission held and opens
        // none, so the last request is the same object.
        assertEquals("{\"granted\":true,\"hc\":\"ok\"}", data(p.chaqir("Qadam", "energiyaUlash")).toString())
        val oyna = shadowOf(p.faoliyat).lastRequestedPermission
        assertTrue(HealthPermissions.READ_ACTIVE_CALORIES_BURNED in oyna.requestedPermissions)
        assertTrue(data(p.chaqir("Qadam", "energiyaUlash")).getBoolean("granted"))
        assertSame(oyna, shadowOf(p.faoliyat).lastRequestedPermission)
        // The TELEFON_FIT active record and today, which has no records, do not appear.
        assertEquals("[{\"sana\":\"${kun(2)}\",\"tot\":200,\"totH\":2,\"src\":\"com.huawei.health\"}," +
            "{\"sana\":\"${kun(1)}\",\"tot\":200,\"totH\":2,\"src\":\"com.huawei.health\"}]",
            data(p.chaqir("Qadam", "getEnergy", JSONObject("{n:3}"))).getJSONArray("kunlar").toString())
        // With n 30 the earliest day listed is 13 days ago, where faol shows as act 10; the record
        // from 14 days ago is not listed.
        val k = data(p.chaqir("Qadam", "getEnergy", JSONObject("{n:30}"))).getJSONArray("kunlar").getJSONObject(0)
        assertEquals("${kun(13)} 10", k.getString("sana") + " " + k.getLong("act"))
    }

    @Test
    fun openHealthConnectStartsItsSettings() {
        val p = Sahifa.och()
        // The call opens Health Connect's home settings screen.
        data(p.chaqir("Qadam", "openHealthConnect"))
        assertEquals("android.health.connect.action.HEALTH_HOME_SETTINGS", shadowOf(p.faoliyat).nextStartedActivity.action)
    }
}
