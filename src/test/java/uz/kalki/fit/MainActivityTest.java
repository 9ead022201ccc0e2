package uz.kalki.fit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static int fon(MainActivity a) {
        return ((ColorDrawable) a.getWindow().getDecorView().getBackground()).getColor();
    }

    private static boolean yorugPanel(MainActivity a) {
        WindowInsetsControllerCompat c = WindowCompat.getInsetsController(a.getWindow(), a.getWindow().getDecorView());
        return c.isAppearanceLightStatusBars() && c.isAppearanceLightNavigationBars();
    }

    @Test
    public void startHoldsThePluginsLoadsTheSiteAndTakesKfBg() {
        Sahifa p = Sahifa.och();
        for (String nom : new String[] {"Galereya", "GoogleKirish", "Ovoz", "Qadam"}) {
            assertNotNull(nom, p.faoliyat.getBridge().getPlugin(nom));
        }
        assertEquals(BuildConfig.KF_SITE, shadowOf(p.webView).getLastLoadedUrl().replaceAll("/$", ""));
        assertEquals(p.faoliyat.getColor(R.color.kf_bg), fon(p.faoliyat));
    }

    @Test
    public void backOnHomeToastsThenFinishesAndElsewhereStays() {
        Sahifa p = Sahifa.och();
        p.faoliyat.getOnBackPressedDispatcher().onBackPressed();
        p.sahifaAytadi("KalkiNative", "\"tab\"");
        assertNull(ShadowToast.getLatestToast());
        assertFalse(p.faoliyat.isFinishing());

        p.faoliyat.getOnBackPressedDispatcher().onBackPressed();
        p.sahifaAytadi("KalkiNative", "\"home\"");
        assertEquals("Chiqish uchun yana bosing", ShadowToast.getTextOfLatestToast());
        assertFalse(p.faoliyat.isFinishing());
        p.faoliyat.getOnBackPressedDispatcher().onBackPressed();
        p.sahifaAytadi("KalkiNative", "null");
        assertTrue(p.faoliyat.isFinishing());
    }

    @Test
    public void barsFollowThePageColourByItsLuma() {
        Sahifa p = Sahifa.och();
        p.sahifaAytadi("getComputedStyle", "\"rgb(20, 24, 33)\"");
        assertEquals(Color.rgb(20, 24, 33), fon(p.faoliyat));
        assertFalse(yorugPanel(p.faoliyat));
        assertEquals(Color.rgb(20, 24, 33), shadowOf(p.webView).getBackgroundColor());

        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
        p.sahifaAytadi("getComputedStyle", "\"rgba(255, 255, 255, 0.5)\"");
        assertEquals(Color.WHITE, fon(p.faoliyat));
        assertTrue(yorugPanel(p.faoliyat));

        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
        p.sahifaAytadi("getComputedStyle", "\"transparent\"");
        assertEquals(Color.WHITE, fon(p.faoliyat));
    }

    @Test
    public void textZoomIsClampedTo85To115() {
        RuntimeEnvironment.setFontScale(1.3f);
        Sahifa p = Sahifa.och();
        assertEquals(115, p.webView.getSettings().getTextZoom());
        Configuration c = new Configuration(p.faoliyat.getResources().getConfiguration());
        c.fontScale = 0.8f;
        RuntimeEnvironment.setFontScale(0.8f);
        p.boshqaruv.configurationChange(c);
        assertEquals(85, p.webView.getSettings().getTextZoom());
    }

    @Test
    public void hcRationaleOpensThePrivacyPageAndCloses() {
        ActivityController<HcRationaleActivity> c = Robolectric.buildActivity(HcRationaleActivity.class,
                new Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE")).create();
        Intent i = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(Uri.parse(BuildConfig.KF_SITE + "/maxfiylik#qadam"), i.getData());
        assertTrue(c.get().isFinishing());
    }
}
