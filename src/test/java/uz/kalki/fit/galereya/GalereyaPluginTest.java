package uz.kalki.fit.galereya;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore.Images.Media;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import uz.kalki.fit.Sahifa;

import static uz.kalki.fit.Sahifa.xato;
import uz.kalki.fit.stubs.MediaOmbor;

@RunWith(RobolectricTestRunner.class)
public class GalereyaPluginTest {
    private static final byte[] A = {(byte) 0x89, 'P', 'N', 'G', 1}, B = {(byte) 0x89, 'P', 'N', 'G', 2};

    private static JSONObject fayllar(String... nomData) throws Exception {
        StringBuilder s = new StringBuilder("{text:'salom',files:[");
        for (int i = 0; i < nomData.length; i += 2) s.append("{nom:'").append(nomData[i]).append("',data:'").append(nomData[i + 1]).append("'},");
        return new JSONObject(s.append("]}").toString());
    }

    private static String b64(byte[] b) {
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }

    @Test
    public void mavjudAndSaqlaIntoTheMediaStore() throws Exception {
        MediaOmbor ombor = MediaOmbor.ornat();
        Sahifa p = Sahifa.och();
        assertEquals(35, p.chaqir("Galereya", "mavjud").getJSONObject("data").getInt("sdk"));
        JSONObject j = p.chaqir("Galereya", "saqla", fayllar("kun 1.png", b64(A), "", b64(B), "bosh", ""));
        assertEquals("{\"n\":2,\"papka\":\"Pictures\\/KalkiFit\"}", j.getJSONObject("data").toString());
        List<Uri> q = new ArrayList<>(ombor.qatorlar.keySet());
        assertEquals(2, q.size());
        String[] nomlar = {"kun_1.png", "kalkifit-1.png"};
        for (int i = 0; i < 2; i++) {
            assertEquals(nomlar[i], ombor.qatorlar.get(q.get(i)).getAsString(Media.DISPLAY_NAME));
            assertEquals("image/png", ombor.qatorlar.get(q.get(i)).getAsString(Media.MIME_TYPE));
            assertEquals("Pictures/KalkiFit", ombor.qatorlar.get(q.get(i)).getAsString(Media.RELATIVE_PATH));
            assertEquals(0, (int) ombor.qatorlar.get(q.get(i)).getAsInteger(Media.IS_PENDING));
        }
        assertArrayEquals(A, ombor.baytlar(q.get(0)));
        assertArrayEquals(B, ombor.baytlar(q.get(1)));
    }

    @Test
    public void saqlaAndUlashErrors() throws Exception {
        MediaOmbor.ornat();
        Sahifa p = Sahifa.och();
        assertEquals("yoq", xato(p.chaqir("Galereya", "saqla")));
        assertEquals("yoq", xato(p.chaqir("Galereya", "saqla", fayllar("a", ""))));
        assertEquals("xato", xato(p.chaqir("Galereya", "saqla", fayllar("a", "A"))));
        assertEquals("yoq", xato(p.chaqir("Galereya", "ulash", fayllar())));
    }

    @Test
    public void ulashSharesThroughTheFileProvider() throws Exception {
        Sahifa p = Sahifa.och();
        assertTrue(p.chaqir("Galereya", "ulash", fayllar("my photo!.png", b64(A))).getJSONObject("data").getBoolean("ok"));
        Intent bir = shadowOf(p.faoliyat).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, bir.getAction());
        Uri u = bir.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content://uz.kalki.fit.fileprovider/ulashish/my_photo_.png", u.toString());
        assertEquals("salom", bir.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue((bir.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (java.io.InputStream in = p.faoliyat.getContentResolver().openInputStream(u)) {
            assertArrayEquals(A, in.readAllBytes());
        }

        p.chaqir("Galereya", "ulash", fayllar("a", b64(A), "b", b64(B)));
        Intent ikki = shadowOf(p.faoliyat).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, ikki.getAction());
        assertEquals(2, ikki.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class).size());
        assertEquals(2, ikki.getClipData().getItemCount());
        assertEquals(ikki.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class).get(1), ikki.getClipData().getItemAt(1).getUri());
    }
}
