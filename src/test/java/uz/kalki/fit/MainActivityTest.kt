/*
 * Exercises MainActivity under Robolectric, with Sahifa.och taking it through create, start and
 * resume and Sahifa standing in for the web page. Several tests act as the page by answering,
 * through sahifaAytadi, the latest script the activity gave the WebView that contains a marker.
 * The order of steps matters: each back press is followed by the page's answer, and what the test
 * asserts depends on that answer. The last test builds HcRationaleActivity on its own, with no
 * Sahifa.
 */
package uz.kalki.fit

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import androidx.core.view.WindowCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The window background colour, which the tests compare to kf_bg and to the page colour; the
     * cast throws if the background is not a ColorDrawable.
     */
    private val MainActivity.fon get() = (window.decorView.background as ColorDrawable).color
    /**
     * True when the status bar is set to light appearance, meaning dark icons over a light colour.
     */
    private val MainActivity.yorug get() = WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars

    @Test
    fun startHoldsThePluginsLoadsTheSiteAndTakesKfBg() {
        val p = Sahifa.och()
        for (nom in listOf("Galereya", "GoogleKirish", "Ovoz", "Qadam")) assertNotNull(p.faoliyat.bridge.getPlugin(nom))
        assertEquals(BuildConfig.KF_SITE, shadowOf(p.webView).lastLoadedUrl.trimEnd('/'))
        assertEquals(p.faoliyat.getColor(R.color.kf_bg), p.faoliyat.fon)
    }

    @Test
    fun backOnHomeToastsThenFinishesAndElsewhereStays() {
        val p = Sahifa.och()
        // Each press is answered by the page: "tab" leaves the activity as it is with no toast.
        p.faoliyat.onBackPressedDispatcher.onBackPressed()
        p.sahifaAytadi("KalkiNative", "\"tab\"")
        assertNull(ShadowToast.getLatestToast())
        p.faoliyat.onBackPressedDispatcher.onBackPressed()
        // On "home" the first press only shows the toast; the activity keeps running.
        p.sahifaAytadi("KalkiNative", "\"home\"")
        assertEquals("Chiqish uchun yana bosing", ShadowToast.getTextOfLatestToast())
        assertFalse(p.faoliyat.isFinishing)
        p.faoliyat.onBackPressedDispatcher.onBackPressed()
        // A further press after the toast, answered with null, finishes the activity.
        p.sahifaAytadi("KalkiNative", "null")
        assertTrue(p.faoliyat.isFinishing)
    }

    @Test
    fun barsFollowThePageColourByItsLuma() {
        val p = Sahifa.och()
        // A dark colour goes to both the window and the WebView background and makes the status
        // bar non-light.
        p.sahifaAytadi("getComputedStyle", "\"rgb(20, 24, 33)\"")
        assertEquals(listOf(Color.rgb(20, 24, 33), Color.rgb(20, 24, 33)), listOf(p.faoliyat.fon, shadowOf(p.webView).backgroundColor))
        assertFalse(p.faoliyat.yorug)
        // Virtual time is advanced 1.5 s on the main looper before each later answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        // White at alpha 0.5 still yields opaque Color.WHITE, so the alpha is dropped, and light
        // bars follow.
        p.sahifaAytadi("getComputedStyle", "\"rgba(255, 255, 255, 0.5)\"")
        assertEquals(Color.WHITE, p.faoliyat.fon)
        assertTrue(p.faoliyat.yorug)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        // "transparent" leaves the previous colour in place.
        p.sahifaAytadi("getComputedStyle", "\"transparent\"")
        assertEquals(Color.WHITE, p.faoliyat.fon)
    }

    @Test
    fun textZoomIsClampedTo85To115() {
        // A scale of 1.3 lies above the range and ends at 115; a later change to 0.8 lies below it
        // and ends at 85.
        RuntimeEnvironment.setFontScale(1.3f)
        val p = Sahifa.och()
        assertEquals(115, p.webView.settings.textZoom)
        p.boshqaruv.configurationChange(Configuration(p.faoliyat.resources.configuration).apply { fontScale = 0.8f })
        assertEquals(85, p.webView.settings.textZoom)
    }

    @Test
    fun hcRationaleOpensThePrivacyPageAndCloses() {
        // Only create is run; the activity must start the browser and finish within it.
        val a = Robolectric.buildActivity(HcRationaleActivity::class.java, Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE")).create().get()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals(Uri.parse(BuildConfig.KF_SITE + "/maxfiylik#qadam"), i.data)
        assertTrue(a.isFinishing)
    }
}
