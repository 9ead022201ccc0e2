/*
 * Calls GoogleKirish.kirish through the bridge with the account set up by GoogleHisob, and checks
 * the token it returns and the rejection codes.
 */
package uz.kalki.fit.google

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uz.kalki.fit.Sahifa
import uz.kalki.fit.data
import uz.kalki.fit.xato
import uz.kalki.fit.stubs.GoogleHisob
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class GoogleKirishPluginTest {
    /**
     * A client id in the full form; the shorter one at the kirish error test is rejected.
     */
    private val mijoz = "123456789-abcdefghij.apps.googleusercontent.com"

    private fun Sahifa.kirish(id: String) = chaqir("GoogleKirish", "kirish", JSONObject().put("clientId", id))

    @Test
    fun kirishGivesAnIdTokenForTheClientAndAccount() {
        GoogleHisob.hisob("ali@gmail.com")
        val token = data(Sahifa.och().kirish(mijoz)).getString("idToken")
        // The token's middle part decodes as base64url JSON, whose aud must be the client id and
        // whose email must be the account.
        val yuk = JSONObject(String(Base64.getUrlDecoder().decode(token.split(".")[1])))
        assertEquals("$mijoz ali@gmail.com", yuk.getString("aud") + " " + yuk.getString("email"))
    }

    @Test
    fun kirishErrors() {
        val p = Sahifa.och()
        assertEquals("xato", xato(p.chaqir("GoogleKirish", "kirish")))
        assertEquals("xato", xato(p.kirish("123-abc.apps.googleusercontent.com")))
        // With no account set, a valid id rejects with yoq; once an account exists and
        // GoogleHisob.yopadi(true) is set, the result is bekor.
        assertEquals("yoq", xato(p.kirish(mijoz)))
        GoogleHisob.hisob("ali@gmail.com")
        GoogleHisob.yopadi(true)
        assertEquals("bekor", xato(p.kirish(mijoz)))
    }
}
