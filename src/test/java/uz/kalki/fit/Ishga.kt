package uz.kalki.fit

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uz.kalki.fit.stubs.GoogleHisob
import uz.kalki.fit.stubs.HcXizmati
import uz.kalki.fit.stubs.MediaOmbor
import java.io.File
import kotlin.system.exitProcess

/**
 * Starts the app under Robolectric, its host here, and stands in for the web page: each line of the
 * calls file is a plugin call, posted to the bridge as the page posts it, or what the phone does
 * (README). Prints the address the WebView loaded, then each line and every answer that comes back.
 * mvn -q test-compile exec:exec@ishga -Dfayl=misol.jsonl
 */
@RunWith(RobolectricTestRunner::class)
class Ishga {
    @Test
    fun ishga() {
        Qurilma.qadamSensori()
        Qurilma.tanibOluvchi()
        HcXizmati.ornat()
        val ombor = MediaOmbor.ornat()
        val p = Sahifa.och()
        println("loaded " + shadowOf(p.webView).lastLoadedUrl)
        for (satr in File(System.getProperty("ishga.fayl")).readLines().filter { it.isNotBlank() }) {
            println("> $satr")
            val j = JSONObject(satr)
            when {
                j.has("sensor") -> Qurilma.sensor(j.getLong("sensor"))
                j.has("hc") -> HcXizmati.qosh(j.getJSONObject("hc"))
                j.has("google") -> GoogleHisob.hisob(j.getString("google"))
                j.has("ovoz") -> Qurilma.eshit(p, j.getString("ovoz"))
                else -> p.kut(p.yubor(j.getString("pluginId"), j.getString("methodName"), j.optJSONObject("options")), 5_000)
            }
            Sahifa.uxla(200)
            p.yangilar().forEach { println("< $it") }
        }
        ombor.qatorlar.forEach { (uri, q) -> println("media $uri $q ${ombor.baytlar(uri).size} bytes") }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("ishga.fayl", args[0])
            val r = JUnitCore().run(Ishga::class.java)
            r.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (r.wasSuccessful()) 0 else 1)
        }
    }
}
