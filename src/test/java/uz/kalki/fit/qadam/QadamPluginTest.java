package uz.kalki.fit.qadam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.SensorManager;
import android.net.Uri;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Executors;

import uz.kalki.fit.Qurilma;
import uz.kalki.fit.Sahifa;

import static uz.kalki.fit.Sahifa.data;

@RunWith(RobolectricTestRunner.class)
public class QadamPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void telefon() throws Exception {
        Qurilma.qadamSensori();
        // a WorkManager of this test's own, as a fresh process would have
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        Field f = QadamOmbor.class.getDeclaredField("oxirgiSaqlash");
        f.setAccessible(true);
        f.setLong(null, 0L);
    }

    private Sahifa ruxsatBilan() {
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        return Sahifa.och();
    }

    private WorkInfo.State ish() throws Exception {
        List<WorkInfo> l = WorkManager.getInstance(app).getWorkInfosForUniqueWork(QadamOmbor.ISH).get();
        return l.isEmpty() ? null : l.get(0).getState();
    }

    private int tinglovchilar() {
        return shadowOf(app.getSystemService(SensorManager.class)).getListeners().size();
    }

    @Test
    public void isAvailableGivesTheStatus() throws Exception {
        Qurilma.sensor(1000);
        JSONObject h = data(ruxsatBilan().chaqir("Qadam", "isAvailable"));
        assertTrue(h.optBoolean("available") && h.optBoolean("granted") && h.optBoolean("sensor"));
        assertEquals("sensor", h.optString("source"));
        assertEquals("none", h.optString("hc"));
        assertFalse(h.optBoolean("enabled"));
    }

    @Test
    public void requestPermissionAsksForActivityRecognitionThenSwitchesCountingOn() throws Exception {
        Qurilma.sensor(1000);
        Sahifa p = Sahifa.och();
        JSONObject h = data(p.chaqir("Qadam", "requestPermission"));
        assertTrue(h.optBoolean("granted"));
        assertFalse(h.optBoolean("hcG"));
        assertTrue(QadamOmbor.INSTANCE.yoqilgan(app));
        assertEquals(1000, QadamOmbor.INSTANCE.hisob(app).getOxirgi().getV());
        assertEquals(1, tinglovchilar());
        assertEquals(WorkInfo.State.ENQUEUED, ish());
    }

    @Test
    public void ulashRefusedLeavesCountingOff() throws Exception {
        Sahifa p = Sahifa.och();
        p.ruxsatBer = false;
        JSONObject h = data(p.chaqir("Qadam", "ulash"));
        assertFalse(h.optBoolean("granted"));
        assertFalse(QadamOmbor.INSTANCE.yoqilgan(app));
    }

    @Test
    public void setEnabledSchedulesTheWorkerAndCancelsIt() throws Exception {
        Qurilma.sensor(500);
        Sahifa p = ruxsatBilan();
        assertTrue(data(p.chaqir("Qadam", "setEnabled", new JSONObject("{on:true}"))).optBoolean("enabled"));
        assertEquals(WorkInfo.State.ENQUEUED, ish());
        assertEquals(1, tinglovchilar());
        assertFalse(data(p.chaqir("Qadam", "setEnabled", new JSONObject("{on:false}"))).optBoolean("enabled"));
        assertEquals(WorkInfo.State.CANCELLED, ish());
        assertEquals(0, tinglovchilar());
        assertFalse(QadamOmbor.INSTANCE.yoqilgan(app));
    }

    @Test
    public void setEnabledWithoutAPermittedSourceStaysOff() throws Exception {
        assertFalse(data(Sahifa.och().chaqir("Qadam", "setEnabled", new JSONObject("{on:true}"))).optBoolean("enabled"));
        assertNull(ish());
    }

    @Test
    public void getTodayAndGetDaysCountTheCounter() throws Exception {
        Qurilma.sensor(1000);
        Sahifa p = ruxsatBilan();
        data(p.chaqir("Qadam", "setEnabled", new JSONObject("{on:true}")));
        Qurilma.sensor(1600);
        JSONObject bugun = data(p.chaqir("Qadam", "getToday"));
        // the phone booted today, so the first reading seeds today with 1000
        assertEquals(1600, bugun.getLong("qadam"));
        assertEquals("sensor", bugun.getString("source"));
        JSONArray kunlar = data(p.chaqir("Qadam", "getDays", new JSONObject("{n:3}"))).getJSONArray("kunlar");
        assertEquals(3, kunlar.length());
        assertEquals(bugun.getString("sana"), kunlar.getJSONObject(2).getString("sana"));
        assertEquals(1600, kunlar.getJSONObject(2).getLong("qadam"));
        assertEquals(0, kunlar.getJSONObject(0).getLong("qadam"));
        assertEquals(60, data(p.chaqir("Qadam", "getDays", new JSONObject("{n:90}"))).getJSONArray("kunlar").length());
    }

    @Test
    public void liveQadamEventsWhileResumedAtMostOnceIn3Seconds() throws Exception {
        Qurilma.sensor(1000);
        Sahifa p = ruxsatBilan();
        String id = p.yubor("Qadam", "addListener", new JSONObject("{eventName:'qadam'}"));
        data(p.chaqir("Qadam", "setEnabled", new JSONObject("{on:true}")));
        assertEquals(1000, data(p.javob(id)).optLong("sensor"));
        Qurilma.sensor(1200);
        assertNull(p.kut(id, 300));
        Sahifa.uxla(3000);
        Qurilma.sensor(1300);
        assertEquals(1300, data(p.javob(id)).optLong("sensor"));
        p.boshqaruv.pause();
        assertEquals(0, tinglovchilar());
    }

    @Test
    public void workerRecordsTheCounterAndItsMark() throws Exception {
        Qurilma.sensor(700);
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        QadamWorker w = TestWorkerBuilder.from(app, QadamWorker.class, Executors.newSingleThreadExecutor()).build();
        w.doWork();
        assertEquals("", QadamOmbor.INSTANCE.belgiOqi(app, "ish"));
        app.getSharedPreferences("kf_qadam", 0).edit().putBoolean("yoqilgan", true).commit();
        w.doWork();
        assertTrue(QadamOmbor.INSTANCE.belgiOqi(app, "ish").endsWith(" ok 700"));
        shadowOf(app).denyPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        w.doWork();
        assertTrue(QadamOmbor.INSTANCE.belgiOqi(app, "ish").endsWith(" sensor javob bermadi"));
    }

    @Test
    public void diagListsSensorPermissionCountAndWorker() throws Exception {
        Qurilma.sensor(900);
        Sahifa p = ruxsatBilan();
        data(p.chaqir("Qadam", "setEnabled", new JSONObject("{on:true}")));
        String matn = data(p.chaqir("Qadam", "diag")).optString("matn");
        for (String s : new String[] {"FEATURE_SENSOR_STEP_COUNTER: true", "ACTIVITY_RECOGNITION: berilgan",
                "Avtomatik qadam yoqilgan: true", "Sensor oxirgi o'qish: 900", "Sensor bugun: 900", "Health Connect: none"}) {
            assertTrue(s + " in " + matn, matn.contains(s));
        }
    }

    @Test
    public void openersFallBackToThePlayPage() throws Exception {
        Sahifa p = Sahifa.och();
        shadowOf(app).checkActivities(true);
        assertFalse(p.chaqir("Qadam", "openGoogleFit").optBoolean("success"));
        Intent veb = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.healthdata"));
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new android.content.pm.ActivityInfo();
        ri.activityInfo.packageName = "com.android.chrome";
        ri.activityInfo.name = "Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(veb, ri);
        assertTrue(p.chaqir("Qadam", "openHealthConnect").optBoolean("success"));
        assertEquals(veb.getData(), shadowOf(p.faoliyat).getNextStartedActivity().getData());
    }
}
