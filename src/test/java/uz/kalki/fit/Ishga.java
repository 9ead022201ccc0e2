package uz.kalki.fit;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import uz.kalki.fit.stubs.GoogleHisob;
import uz.kalki.fit.stubs.HcXizmati;
import uz.kalki.fit.stubs.MediaOmbor;

/**
 * Starts the app under Robolectric, its host here, and stands in for the web page: each line of the
 * calls file is a plugin call, posted to the bridge as the page posts it, or what the phone does
 * (README). Prints the address the WebView loaded, then each call and every answer that comes back.
 * mvn -q test-compile exec:exec@ishga -Dfayl=misol.jsonl
 */
@RunWith(RobolectricTestRunner.class)
public class Ishga {
    public static void main(String[] args) {
        System.setProperty("ishga.fayl", args[0]);
        Result r = new JUnitCore().run(Ishga.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void ishga() throws Exception {
        Qurilma.qadamSensori();
        Qurilma.tanibOluvchi();
        HcXizmati.ornat();
        MediaOmbor ombor = MediaOmbor.ornat();
        Sahifa p = Sahifa.och();
        System.out.println("loaded " + shadowOf(p.webView).getLastLoadedUrl());
        for (String satr : Files.readAllLines(Paths.get(System.getProperty("ishga.fayl")))) {
            if (satr.isBlank()) continue;
            System.out.println("> " + satr);
            JSONObject j = new JSONObject(satr);
            if (j.has("sensor")) {
                Qurilma.sensor(j.getLong("sensor"));
            } else if (j.has("hc")) {
                JSONObject h = j.getJSONObject("hc");
                LocalDate kun = LocalDate.now().minusDays(h.optInt("kun"));
                LocalTime bosh = LocalTime.parse(h.getString("bosh")), oxir = LocalTime.parse(h.getString("oxir"));
                // a record lies in the past: one that would end later ends now
                Instant b = Collections.min(List.of(Instant.now(),
                        kun.plusDays(oxir.isAfter(bosh) ? 0 : 1).atTime(oxir).atZone(ZoneId.systemDefault()).toInstant()));
                Instant a = Collections.min(List.of(b.minusSeconds(60), kun.atTime(bosh).atZone(ZoneId.systemDefault()).toInstant()));
                HcXizmati.qosh(h.getString("tur"), a, b, h.getDouble("qiymat"), h.getString("paket"), h.optInt("qurilma"));
            } else if (j.has("google")) {
                GoogleHisob.hisob(j.getString("google"));
            } else if (j.has("ovoz")) {
                Qurilma.eshit(p, j.getString("ovoz"));
            } else {
                p.kut(p.yubor(j.getString("pluginId"), j.getString("methodName"), j.optJSONObject("options")), 5_000);
            }
            Sahifa.uxla(200);
            for (JSONObject o : p.yangilar()) System.out.println("< " + o);
        }
        for (Map.Entry<Uri, ContentValues> q : ombor.qatorlar.entrySet()) {
            System.out.println("media " + q.getKey() + " " + q.getValue() + " " + ombor.baytlar(q.getKey()).length + " bytes");
        }
    }
}
