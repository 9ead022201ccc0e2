package uz.kalki.fit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uz.kalki.fit.stubs.WebViewOrni;

/**
 * The web page's part, for the tests and for Ishga: posts plugin calls to the bridge as
 * Capacitor's native-bridge.js does (androidBridge.postMessage with a callbackId) and reads the
 * answers that come back as window.Capacitor.fromNative(...). A permission dialog is answered with
 * {@link #ruxsatBer}, as the user would.
 */
public final class Sahifa {
    public final ActivityController<MainActivity> boshqaruv;
    public final MainActivity faoliyat;
    public final WebView webView;
    public boolean ruxsatBer = true;
    private int raqam = 0;
    private int oqilgan = 0;
    private final List<JSONObject> javoblar = new ArrayList<>();
    private final Map<String, Integer> olingan = new HashMap<>();

    private Sahifa(ActivityController<MainActivity> c) {
        boshqaruv = c;
        faoliyat = c.get();
        webView = faoliyat.getBridge().getWebView();
    }

    /**
     * Android's part at the app's start: the manifest's content providers are created (WorkManager
     * starts through androidx.startup's); the phone's WebView is installed; then MainActivity goes
     * through create, start and resume.
     */
    public static Sahifa och() {
        Context app = RuntimeEnvironment.getApplication();
        try {
            for (ProviderInfo pi : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers) {
                Robolectric.buildContentProvider(Class.forName(pi.name).asSubclass(ContentProvider.class)).create(pi);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        WebViewOrni.skriptlar.clear();
        PackageInfo wv = new PackageInfo();
        wv.packageName = "com.google.android.webview";
        wv.versionName = "131.0.6778.135";
        ShadowWebView.setCurrentWebViewPackage(wv);
        return new Sahifa(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /** Posts a call; the answers carry the returned callbackId. */
    public String yubor(String plugin, String usul, JSONObject tanlov) {
        try {
            String id = String.valueOf(++raqam);
            JSONObject m = new JSONObject().put("callbackId", id).put("pluginId", plugin)
                    .put("methodName", usul).put("options", tanlov == null ? new JSONObject() : tanlov);
            ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(m.toString());
            return id;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public JSONObject chaqir(String plugin, String usul, JSONObject tanlov) {
        return javob(yubor(plugin, usul, tanlov));
    }

    public JSONObject chaqir(String plugin, String usul) {
        return chaqir(plugin, usul, null);
    }

    /** The data of a successful answer. */
    public static JSONObject data(JSONObject javob) {
        if (!javob.optBoolean("success")) throw new AssertionError("not a success: " + javob);
        return javob.optJSONObject("data");
    }

    /** The code of a rejection. */
    public static String xato(JSONObject javob) {
        if (javob.optBoolean("success")) throw new AssertionError("not rejected: " + javob);
        return javob.optJSONObject("error").optString("message");
    }

    /** The next answer to the call, waiting up to 10 s; fails when none comes. */
    public JSONObject javob(String id) {
        JSONObject j = kut(id, 10_000);
        if (j == null) throw new AssertionError("no answer to call " + id);
        return j;
    }

    /** The next answer to the call within ms milliseconds, or null. */
    public JSONObject kut(String id, long ms) {
        long oxir = System.nanoTime() + ms * 1_000_000L;
        do {
            aylantir();
            int n = olingan.getOrDefault(id, 0);
            int k = 0;
            for (JSONObject j : javoblar) {
                if (!id.equals(j.optString("callbackId"))) continue;
                if (k++ == n) { olingan.put(id, n + 1); return j; }
            }
            uxla(5);
        } while (System.nanoTime() < oxir);
        return null;
    }

    /** Every answer that came since the last call of this method. */
    public List<JSONObject> yangilar() {
        aylantir();
        List<JSONObject> r = new ArrayList<>(javoblar.subList(oqilgan, javoblar.size()));
        oqilgan = javoblar.size();
        return r;
    }

    /** The page answers the last script it was given that contains belgi. */
    public void sahifaAytadi(String belgi, String qiymat) {
        aylantir();
        for (int i = WebViewOrni.skriptlar.size() - 1; i >= 0; i--) {
            Object[] s = WebViewOrni.skriptlar.get(i);
            if (((String) s[0]).contains(belgi) && s[1] != null) {
                @SuppressWarnings("unchecked") ValueCallback<String> cb = (ValueCallback<String>) s[1];
                cb.onReceiveValue(qiymat);
                aylantir();
                return;
            }
        }
        throw new AssertionError("the page was not asked " + belgi);
    }

    /** Runs the main looper, answers a permission dialog and collects the answers. */
    public void aylantir() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity sa = shadowOf(faoliyat);
        ShadowActivity.PermissionsRequest so = sa.getLastRequestedPermission();
        if (so != null && so != javobBerilgan) {
            javobBerilgan = so;
            int[] natija = new int[so.requestedPermissions.length];
            if (ruxsatBer) ber(so.requestedPermissions);
            else java.util.Arrays.fill(natija, -1);
            // delivered as Android delivers a permission dialog's answer
            sa.internalCallDispatchActivityResult("@android:requestPermissions:", so.requestCode, Activity.RESULT_OK,
                    new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, so.requestedPermissions)
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, natija));
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<Object[]> ss = WebViewOrni.skriptlar;
        for (; ishlangan < ss.size(); ishlangan++) {
            String s = (String) ss.get(ishlangan)[0];
            if (!s.startsWith(FROM_NATIVE)) continue;
            try {
                javoblar.add(new JSONObject(s.substring(FROM_NATIVE.length(), s.length() - 1)));
            } catch (JSONException e) {
                throw new AssertionError(s, e);
            }
        }
    }

    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    private int ishlangan = 0;
    private ShadowActivity.PermissionsRequest javobBerilgan;

    /** Grants runtime permissions as Android does: checkPermission and the package's PackageInfo show them. */
    public static void ber(String... ruxsatlar) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((android.app.Application) app).grantPermissions(ruxsatlar);
        PackageInfo pi = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        if (pi.requestedPermissionsFlags == null) pi.requestedPermissionsFlags = new int[pi.requestedPermissions.length];
        List<String> l = java.util.Arrays.asList(ruxsatlar);
        for (int i = 0; i < pi.requestedPermissions.length; i++) {
            if (l.contains(pi.requestedPermissions[i])) pi.requestedPermissionsFlags[i] |= PackageInfo.REQUESTED_PERMISSION_GRANTED;
        }
    }

    public static void uxla(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }
}
