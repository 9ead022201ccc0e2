package uz.kalki.fit;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uz.kalki.fit.galereya.GalereyaPlugin;
import uz.kalki.fit.google.GoogleKirishPlugin;
import uz.kalki.fit.ovoz.OvozPlugin;
import uz.kalki.fit.qadam.QadamPlugin;

public class MainActivity extends BridgeActivity {
    private static final String SITE = "https://fit-site.example";

    // Back routing inside the web app: dismiss the top overlay, else go to Today,
    // else (home) let the double-tap exit happen.
    private static final String BACK_JS = "(function(){try{if(window.KalkiNative&&typeof KalkiNative.back==='function'){var k=KalkiNative.back();if(k)return k;}}catch(e){}try{"
            + "var s=document.getElementById('rzSheet');if(s&&!s.hidden&&s.classList.contains('open')){var x=s.querySelector('[data-act=sheetclose]')||document.getElementById('rzBg');if(x){x.click();return 'sheet';}}"
            + "var r=document.getElementById('rzRestore');if(r){var n=r.querySelector('[data-act=bkcodeno]');if(n){n.click();return 'overlay';}}"
            + "var o=document.getElementById('rzOnb');if(o&&!o.hidden){var b=o.querySelector('[data-act=obback]');if(b){b.click();return 'onb';}return 'home';}"
            + "var c=document.querySelector('[data-act=tab][aria-current=page]');var v=c&&c.getAttribute('data-v');if(v&&v!=='today'){var t=document.querySelector('[data-act=tab][data-v=today]');if(t){t.click();return 'tab';}}"
            + "return 'home';}catch(e){return 'home';}})()";

    private static final long DAY = 86_400_000L;
    private long lastBack = 0;

    // Follow the web app's live surface colour, so the status/nav bars stay seamless with
    // whatever is on screen.
    private static final String BG_JS = "(function(){try{var e=document.getElementById('rzApp')||document.body;return getComputedStyle(e).backgroundColor}catch(x){return ''}})()";
    private static final Pattern RGB = Pattern.compile("rgba?\\((\\d+),\\s*(\\d+),\\s*(\\d+)");
    private final Handler ui = new Handler(Looper.getMainLooper());
    private boolean resumed = false;
    private int barColor = 0;

    private final Runnable barSync = new Runnable() { public void run() {
        if (!resumed) return;
        if (getBridge() != null && getBridge().getWebView() != null) {
            getBridge().getWebView().evaluateJavascript(BG_JS, result -> {
                Integer c = parseRgb(result);
                if (c != null) applyBars(c);
            });
        }
        // The task reschedules itself every 1.5 s; the resumed check ends the loop once paused.
        ui.postDelayed(this, 1500); // keep syncing while visible
    }};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register the plugins before super.onCreate() (which inits the bridge).
        registerPlugin(GalereyaPlugin.class);
        registerPlugin(GoogleKirishPlugin.class);
        registerPlugin(OvozPlugin.class);
        registerPlugin(QadamPlugin.class);
        super.onCreate(savedInstanceState);
        // Route back presses through the AndroidX dispatcher.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { onBack(); }
        });
        // This runs after super.onCreate(), because only then does the bridge hold a WebView.
        clampTextZoom();
        // Start with the first-paint colour; barSync switches to the page's own colour once it reports it.
        applyBars(getColor(R.color.kf_bg));
    }

    // Clamp the global text zoom into [85..115]% so the app stays on-scale while honouring
    // the user's font scale within reason.
    private void clampTextZoom() {
        try {
            WebView wv = getBridge() != null ? getBridge().getWebView() : null;
            if (wv == null) return;
            // A font scale of 1.3 gives 130, which is clamped to 115; 0.8 gives 80, which is
            // raised to 85.
            int pct = Math.round(getResources().getConfiguration().fontScale * 100f);
            wv.getSettings().setTextZoom(Math.max(85, Math.min(115, pct)));
        } catch (Exception ignored) { }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        clampTextZoom(); // re-clamp live when the font scale / configuration changes
    }

    @Override
    public void onResume() {
        super.onResume();
        clampTextZoom();
        resumed = true;
        // Removing first keeps repeated resumes from stacking two sync loops.
        ui.removeCallbacks(barSync);
        ui.post(barSync); // sync the bars to whatever surface is on screen now
    }

    @Override
    public void onPause() {
        resumed = false;
        ui.removeCallbacks(barSync);
        super.onPause();
    }

    private void onBack() {
        WebView wv = getBridge() != null ? getBridge().getWebView() : null;
        if (wv == null) { exitOnDouble(); return; }
        wv.evaluateJavascript(BACK_JS, result -> {
            // evaluateJavascript hands back a JSON-encoded value, e.g. "\"home\"", so the quotes
            // are stripped before comparing.
            String r = (result == null) ? "" : result.replace("\"", "");
            // An empty or "null" result means the script failed or returned nothing, so it is
            // treated like home and exit stays possible.
            if ("home".equals(r) || r.isEmpty() || "null".equals(r)) exitOnDouble();
        });
    }

    private void exitOnDouble() {
        long now = System.currentTimeMillis();
        // The first press only records the time and shows the toast; a second press within 2000 ms
        // closes the activity.
        if (now - lastBack < 2000L) { finish(); return; } // ~2s double-back to exit
        lastBack = now;
        Toast.makeText(this, tr("Chiqish uchun yana bosing", "Чиқиш учун яна босинг", "Нажмите ещё раз для выхода"),
            Toast.LENGTH_SHORT).show();
    }

    // Parse the computed CSS background colour ("rgb(r,g,b)" / "rgba(r,g,b,a)") into a packed colour.
    private static Integer parseRgb(String css) {
        if (css == null) return null;
        Matcher m = RGB.matcher(css);
        if (!m.find()) return null;
        // The alpha channel of rgba() is not captured.
        return Color.rgb(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
    }

    private void applyBars(int bg) {
        // Polling repeats the same colour, so unchanged values skip all window work; Color.rgb
        // always sets full alpha, so a parsed colour never equals the initial 0.
        if (bg == barColor) return;
        barColor = bg;
        // Make every native seam adopt the web surface colour so gaps around the WebView never show.
        getWindow().getDecorView().setBackgroundColor(bg);
        View content = findViewById(android.R.id.content);
        if (content != null) content.setBackgroundColor(bg);
        if (getBridge() != null && getBridge().getWebView() != null) getBridge().getWebView().setBackgroundColor(bg);

        // From API 35 these window colour calls have no effect, and the decor and content
        // backgrounds set above show behind the bars instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            getWindow().setStatusBarColor(bg); // deprecated, but harmless on ≤34
            getWindow().setNavigationBarColor(bg);
        }
        // Rec. 601 luma: white gives 255 and gets light bars with dark icons; pure red gives about
        // 76 and keeps light icons.
        boolean light = (0.299 * Color.red(bg) + 0.587 * Color.green(bg) + 0.114 * Color.blue(bg)) > 150;
        WindowInsetsControllerCompat c = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        c.setAppearanceLightStatusBars(light);
        c.setAppearanceLightNavigationBars(light);
    }

    private static String tr(String lat, String cyr, String ru) {
        Locale l = Locale.getDefault();
        if ("ru".equals(l.getLanguage())) return ru;
        // Only Uzbek with an explicit Cyrillic script gets the Cyrillic text; any other locale,
        // including plain "uz", falls back to Latin.
        if ("uz".equals(l.getLanguage()) && "Cyrl".equals(l.getScript())) return cyr;
        return lat;
    }
}
