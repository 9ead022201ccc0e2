/*
 * Robolectric tests for the "Qadam" plugin's step counting, driven the way the web page drives it:
 * each test opens a Sahifa, calls plugin methods by name with JSON arguments, and checks the JSON
 * answer. Each test also checks the state the call leaves behind: QadamOmbor's enable flag and
 * counter, the sensor listeners registered with SensorManager, and the unique work named
 * QadamOmbor.ISH. Before every test the phone gets a step sensor, Health Connect is made absent,
 * and WorkManager is replaced with a test instance.
 */
package uz.kalki.fit.qadam

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.hardware.SensorManager
import android.net.Uri
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uz.kalki.fit.Qurilma
import uz.kalki.fit.Sahifa
import uz.kalki.fit.stubs.HcXizmati
import uz.kalki.fit.data
import uz.kalki.fit.xato
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class QadamPluginTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun telefon() {
        Qurilma.qadamSensori()
        HcXizmati.yoq()
        // a WorkManager and a save clock of this test's own, as a fresh process has
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // The field is private and static, so it is reached by reflection with a null receiver;
        // renaming it makes every test fail here with NoSuchFieldException.
        QadamOmbor::class.java.getDeclaredField("oxirgiSaqlash").apply { isAccessible = true }.setLong(null, 0L)
    }

    /**
     * The permission is granted before the page opens, so the plugin sees it from its very first
     * call.
     */
    private fun ruxsatBilan(): Sahifa {
        Sahifa.ber(Manifest.permission.ACTIVITY_RECOGNITION)
        return Sahifa.och()
    }

    /**
     * Null means the unique work was never enqueued, which is distinct from CANCELLED after it
     * was.
     */
    private fun ish() = WorkManager.getInstance(app).getWorkInfosForUniqueWork(QadamOmbor.ISH).get().firstOrNull()?.state

    /**
     * One listener means live counting is on; zero means it was unregistered.
     */
    private fun tinglovchilar() = shadowOf(app.getSystemService(SensorManager::class.java)).listeners.size

    /**
     * The answer's "enabled" can be false even when asked for true, if no permitted step source
     * exists.
     */
    private fun Sahifa.yoq(on: Boolean) = data(chaqir("Qadam", "setEnabled", JSONObject().put("on", on))).getBoolean("enabled")

    @Test
    fun requestPermissionAsksForActivityRecognitionThenSwitchesCountingOn() {
        Qurilma.sensor(1000)
        val h = data(Sahifa.och().chaqir("Qadam", "requestPermission"))
        // This compares toString output, so key order matters as well as the values.
        assertEquals("{\"available\":true,\"granted\":true,\"enabled\":false,\"source\":\"sensor\",\"hc\":\"none\",\"hcGranted\":false," +
            "\"hcToday\":0,\"sensor\":true,\"sensorGranted\":true,\"fit\":false,\"hcG\":false}", h.toString())
        assertTrue(QadamOmbor.yoqilgan(app))
        assertEquals(1000L, QadamOmbor.hisob(app).oxirgi!!.v)
        assertEquals(1, tinglovchilar())
        assertEquals(WorkInfo.State.ENQUEUED, ish())
    }

    @Test
    fun ulashRefusedLeavesCountingOff() {
        val p = Sahifa.och()
        // With this off, the page refuses the permission prompt.
        p.ruxsatBer = false
        assertFalse(data(p.chaqir("Qadam", "ulash")).getBoolean("granted"))
        assertFalse(QadamOmbor.yoqilgan(app))
    }

    @Test
    fun setEnabledSchedulesTheWorkerAndCancelsIt() {
        val p = ruxsatBilan()
        assertTrue(p.yoq(true))
        assertEquals(WorkInfo.State.ENQUEUED, ish())
        assertEquals(1, tinglovchilar())
        assertFalse(p.yoq(false))
        assertEquals(WorkInfo.State.CANCELLED, ish())
        assertEquals(0, tinglovchilar())
    }

    @Test
    fun withoutAPermittedSourceCountingStaysOffAndNoEnergy() {
        val p = Sahifa.och()
        assertFalse(p.yoq(true))
        assertNull(ish())
        assertEquals("{\"granted\":false,\"hc\":\"none\"}", data(p.chaqir("Qadam", "energiyaUlash")).toString())
        assertFalse(data(p.chaqir("Qadam", "getEnergy")).getBoolean("granted"))
    }

    @Test
    fun getTodayAndGetDaysCountTheCounter() {
        Qurilma.sensor(1000)
        val p = ruxsatBilan()
        p.yoq(true)
        Qurilma.sensor(1600)
        val bugun = data(p.chaqir("Qadam", "getToday"))
        // the phone booted today, so its first reading seeds today with 1000
        assertEquals(1600L, bugun.getLong("qadam"))
        assertEquals("sensor", bugun.getString("source"))
        // Days come oldest first with today last, so for n=3 index 2 is today (1600) and index 0,
        // two days back, is 0.
        val kunlar = data(p.chaqir("Qadam", "getDays", JSONObject("{n:3}"))).getJSONArray("kunlar")
        assertEquals(3, kunlar.length())
        assertEquals("{\"sana\":\"${bugun.getString("sana")}\",\"qadam\":1600}", kunlar.getJSONObject(2).toString())
        assertEquals(0L, kunlar.getJSONObject(0).getLong("qadam"))
        // Asking for 90 days returns only 60.
        assertEquals(60, data(p.chaqir("Qadam", "getDays", JSONObject("{n:90}"))).getJSONArray("kunlar").length())
    }

    @Test
    fun liveQadamEventsWhileResumedAtMostOnceIn3Seconds() {
        Qurilma.sensor(1000)
        val p = ruxsatBilan()
        // yubor returns at once with an id; later javob or kut calls read that listener's events
        // one by one.
        val id = p.yubor("Qadam", "addListener", JSONObject("{eventName:'qadam'}"))
        p.yoq(true)
        // Switching counting on emits an event right away with the current reading.
        assertEquals(1000L, data(p.javob(id)).getLong("sensor"))
        Qurilma.sensor(1200)
        // A reading of 1200 inside the 3-second window gives no event within 300 ms; after
        // sleeping 3000 ms, 1300 is delivered.
        assertNull(p.kut(id, 300))
        Sahifa.uxla(3000)
        Qurilma.sensor(1300)
        assertEquals(1300L, data(p.javob(id)).getLong("sensor"))
        // Pausing the activity unregisters the sensor listener.
        p.boshqaruv.pause()
        assertEquals(0, tinglovchilar())
    }

    @Test
    fun workerRecordsTheCounterAndItsMark() {
        Qurilma.sensor(700)
        Sahifa.ber(Manifest.permission.ACTIVITY_RECOGNITION)
        // The same worker instance is run synchronously three times, once for each case.
        val w = TestWorkerBuilder.from(app, QadamWorker::class.java, Executors.newSingleThreadExecutor()).build()
        w.doWork()
        // While counting is off, the worker leaves its mark empty.
        assertEquals("", QadamOmbor.belgiOqi(app, "ish"))
        // The flag is written straight into preferences, so no listener or scheduled work comes
        // with it.
        app.getSharedPreferences("kf_qadam", 0).edit().putBoolean("yoqilgan", true).commit()
        w.doWork()
        assertTrue(QadamOmbor.belgiOqi(app, "ish").endsWith(" ok 700"))
        assertEquals(700L, QadamOmbor.hisob(app).oxirgi!!.v)
        shadowOf(app).denyPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        w.doWork()
        // Without the permission, the mark records that the sensor gave no answer.
        assertTrue(QadamOmbor.belgiOqi(app, "ish").endsWith(" sensor javob bermadi"))
    }

    @Test
    fun diagListsSensorPermissionCountAndWorker() {
        Qurilma.sensor(900)
        val p = ruxsatBilan()
        p.yoq(true)
        val matn = data(p.chaqir("Qadam", "diag")).getString("matn")
        // Each line is looked up as a substring of the diag text, and the message carries the
        // whole text on failure.
        for (s in listOf("FEATURE_SENSOR_STEP_COUNTER: true", "ACTIVITY_RECOGNITION: berilgan", "Avtomatik qadam yoqilgan: true",
                "Sensor oxirgi o'qish: 900", "Sensor bugun: 900", "Health Connect: none")) assertTrue("$s in $matn", s in matn)
    }

    @Test
    fun openersFallBackToThePlayPage() {
        val p = Sahifa.och()
        // With this on, starting an activity that nothing resolves fails, so openGoogleFit answers
        // "ochilmadi".
        shadowOf(app).checkActivities(true)
        assertEquals("ochilmadi", xato(p.chaqir("Qadam", "openGoogleFit")))
        val veb = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.healthdata"))
        // Once a browser resolves the Play page, openHealthConnect falls back to opening it, as
        // the next started activity shows.
        shadowOf(app.packageManager).addResolveInfoForIntent(veb, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.chrome"; name = "Main" }
        })
        data(p.chaqir("Qadam", "openHealthConnect"))
        assertEquals(veb.data, shadowOf(p.faoliyat).nextStartedActivity.data)
    }
}
