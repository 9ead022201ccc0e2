package uz.kalki.fit

import android.app.Activity
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Looper
import android.webkit.ValueCallback
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowWebView
import uz.kalki.fit.stubs.WebViewOrni

/**
 * The web page's part, for the tests and Ishga: posts plugin calls to the bridge as Capacitor's
 * native-bridge.js does (androidBridge.postMessage with a callbackId) and reads the answers that come
 * back as window.Capacitor.fromNative(...). A permission dialog is answered [ruxsatBer], as a user would.
 */
class Sahifa private constructor(val boshqaruv: ActivityController<MainActivity>) {
    val faoliyat: MainActivity = boshqaruv.get()
    val webView = faoliyat.bridge.webView!!
    var ruxsatBer = true
    private val javoblar = mutableListOf<JSONObject>()
    private val olingan = mutableMapOf<String, Int>()
    private var raqam = 0
    private var oqilgan = 0
    private var skript = 0
    private var javobBerilgan: ShadowActivity.PermissionsRequest? = null

    /** Posts a call; its answers carry the callbackId returned. */
    fun yubor(plugin: String, usul: String, tanlov: JSONObject?): String {
        val id = (++raqam).toString()
        (shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler).postMessage(JSONObject()
            .put("callbackId", id).put("pluginId", plugin).put("methodName", usul).put("options", tanlov ?: JSONObject()).toString())
        return id
    }

    fun chaqir(plugin: String, usul: String, tanlov: JSONObject? = null) = javob(yubor(plugin, usul, tanlov))

    /** The call's next answer, waiting up to 10 s. */
    fun javob(id: String) = kut(id, 10_000) ?: throw AssertionError("no answer to call $id")

    /** The call's next answer within ms milliseconds, or null. */
    fun kut(id: String, ms: Long): JSONObject? {
        val oxir = System.nanoTime() + ms * 1_000_000
        while (System.nanoTime() < oxir) {
            aylantir()
            val n = olingan[id] ?: 0
            javoblar.filter { it.optString("callbackId") == id }.getOrNull(n)?.let { olingan[id] = n + 1; return it }
            uxla(5)
        }
        return null
    }

    /** The answers that came since the last call. */
    fun yangilar(): List<JSONObject> {
        aylantir()
        return javoblar.subList(oqilgan, javoblar.size).toList().also { oqilgan = javoblar.size }
    }

    /** The page answers the last script it was given that contains belgi. */
    @Suppress("UNCHECKED_CAST")
    fun sahifaAytadi(belgi: String, qiymat: String) {
        aylantir()
        val s = WebViewOrni.skriptlar.toList().lastOrNull { (it[0] as String).contains(belgi) && it[1] != null }
            ?: throw AssertionError("the page was not asked $belgi")
        (s[1] as ValueCallback<String>).onReceiveValue(qiymat)
        aylantir()
    }

    /** Runs the main looper, answers a permission dialog and collects the answers. */
    fun aylantir() {
        shadowOf(Looper.getMainLooper()).idle()
        val sa = shadowOf(faoliyat)
        val so = sa.lastRequestedPermission
        if (so != null && so !== javobBerilgan) {
            javobBerilgan = so
            if (ruxsatBer) ber(*so.requestedPermissions)
            val natija = IntArray(so.requestedPermissions.size) { if (ruxsatBer) 0 else PackageManager.PERMISSION_DENIED }
            // delivered as Android delivers a permission dialog's answer
            sa.internalCallDispatchActivityResult("@android:requestPermissions:", so.requestCode, Activity.RESULT_OK,
                Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, so.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, natija))
            shadowOf(Looper.getMainLooper()).idle()
        }
        while (skript < WebViewOrni.skriptlar.size) {
            val s = WebViewOrni.skriptlar[skript++][0] as String
            if (s.startsWith(FROM_NATIVE)) javoblar.add(JSONObject(s.substring(FROM_NATIVE.length, s.length - 1)))
        }
    }

    companion object {
        private const val FROM_NATIVE = "window.Capacitor.fromNative("

        /**
         * Android's part at the start: the manifest's content providers are created (WorkManager starts
         * through androidx.startup's), the phone has a WebView; MainActivity goes through create, start, resume.
         */
        fun och(): Sahifa {
            val app = RuntimeEnvironment.getApplication()
            for (pi in app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA).providers!!) {
                Robolectric.buildContentProvider(Class.forName(pi.name).asSubclass(ContentProvider::class.java)).create(pi)
            }
            WebViewOrni.skriptlar.clear()
            ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "131.0.6778.135" })
            return Sahifa(Robolectric.buildActivity(MainActivity::class.java).setup())
        }

        /** Grants runtime permissions as Android does: checkPermission and the app's PackageInfo show them. */
        fun ber(vararg ruxsatlar: String) {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app).grantPermissions(*ruxsatlar)
            val pi = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
            val f = pi.requestedPermissionsFlags ?: IntArray(pi.requestedPermissions!!.size).also { pi.requestedPermissionsFlags = it }
            pi.requestedPermissions!!.forEachIndexed { i, r -> if (r in ruxsatlar) f[i] = f[i] or PackageInfo.REQUESTED_PERMISSION_GRANTED }
        }

        fun uxla(ms: Long) = Thread.sleep(ms)
    }
}

fun data(javob: JSONObject): JSONObject =
    if (javob.optBoolean("success")) javob.optJSONObject("data") ?: JSONObject() else throw AssertionError("not a success: $javob")

/** The code of a rejection. */
fun xato(javob: JSONObject): String =
    if (!javob.optBoolean("success")) javob.getJSONObject("error").optString("message") else throw AssertionError("not rejected: $javob")
