package uz.kalki.fit.google;

import static org.junit.Assert.assertEquals;
import static uz.kalki.fit.Sahifa.data;
import static uz.kalki.fit.Sahifa.xato;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Base64;

import uz.kalki.fit.Sahifa;
import uz.kalki.fit.stubs.GoogleHisob;

@RunWith(RobolectricTestRunner.class)
public class GoogleKirishPluginTest {
    private static final String MIJOZ = "123456789-abcdefghij.apps.googleusercontent.com";

    private static JSONObject kirish(Sahifa p, String mijoz) throws Exception {
        return p.chaqir("GoogleKirish", "kirish", new JSONObject().put("clientId", mijoz));
    }

    @Test
    public void kirishGivesAnIdTokenForTheClientAndAccount() throws Exception {
        GoogleHisob.hisob("ali@gmail.com");
        String token = data(kirish(Sahifa.och(), MIJOZ)).getString("idToken");
        JSONObject yuk = new JSONObject(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), "UTF-8"));
        assertEquals(MIJOZ, yuk.getString("aud"));
        assertEquals("ali@gmail.com", yuk.getString("email"));
    }

    @Test
    public void kirishErrors() throws Exception {
        Sahifa p = Sahifa.och();
        assertEquals("xato", xato(p.chaqir("GoogleKirish", "kirish")));
        assertEquals("xato", xato(kirish(p, "123-abc.apps.googleusercontent.com")));
        assertEquals("yoq", xato(kirish(p, MIJOZ)));
        GoogleHisob.hisob("ali@gmail.com");
        GoogleHisob.yopadi(true);
        assertEquals("bekor", xato(kirish(p, MIJOZ)));
    }
}
