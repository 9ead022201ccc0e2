/*
 * Signs the user in with a Google account through Credential Manager and returns the resulting ID
 * token to the web layer. kirish validates the supplied client ID, builds a sign-in request, and
 * runs the credential request in a coroutine on the main thread. Each outcome ends in exactly one
 * resolve or reject. The scope is cancelled in handleOnDestroy, so pending requests stop together
 * with the plugin.
 */
package uz.kalki.fit.google

import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Google hisobi bilan kirish — Credential Manager orqali ID token qaytaradi.
 *
 * Foydalanuvchi bekor qilsa "bekor", hisob topilmasa "yoq", boshqa holatda
 * "xato" bilan rad javobi qaytadi.
 */
@CapacitorPlugin(name = "GoogleKirish")
class GoogleKirishPlugin : Plugin() {

    /**
     * SupervisorJob keeps one failed request from cancelling the scope for later kirish calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Faqat OAuth mijozi identifikatori shaklidagi qatorni qabul qilamiz.
    private val MIJOZ = Regex("^[0-9]{5,30}-[a-z0-9]{10,64}\\.apps\\.googleusercontent\\.com$")

    @PluginMethod
    fun kirish(call: PluginCall) {
        val mijoz = call.getString("clientId").orEmpty()
        // A value such as "123456789-abcdefghij.apps.googleusercontent.com" passes, while a
        // missing clientId becomes an empty string and is rejected.
        if (!MIJOZ.matches(mijoz)) {
            call.reject("xato", "xato")
            return
        }

        val variant = GetSignInWithGoogleOption.Builder(mijoz).build()
        val sorov = GetCredentialRequest.Builder().addCredentialOption(variant).build()
        val boshqaruvchi = CredentialManager.create(context)

        scope.launch {
            try {
                // Suspends while the account picker is shown over the current activity.
                val javob = boshqaruvchi.getCredential(activity, sorov)
                val belgi = javob.credential
                if (belgi is CustomCredential &&
                    belgi.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                ) {
                    val google = GoogleIdTokenCredential.createFrom(belgi.data)
                    call.resolve(JSObject().put("idToken", google.idToken))
                } else {
                    // Noma'lum turdagi belgi — "xato" sifatida qaytaramiz
                    call.reject("xato", "xato")
                }
            } catch (e: GetCredentialCancellationException) {
                // foydalanuvchi o'zi yopdi
                call.reject("bekor", "bekor")
            } catch (e: NoCredentialException) {
                call.reject("yoq", "yoq")
            } catch (e: Exception) {
                call.reject("xato", "xato")
            }
        }
    }

    override fun handleOnDestroy() {
        // A request still waiting then ends with a CancellationException, which the generic catch
        // turns into a "xato" rejection.
        scope.cancel()
        super.handleOnDestroy()
    }
}
