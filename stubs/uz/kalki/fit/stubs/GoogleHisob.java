// Stand-in for Google's sign-in service, which answers a credential request on a phone: a
// Robolectric shadow of android.credentials.CredentialManager's getCredential, where Credential
// Manager on Android 14+ hands the request to the system (named in robolectric.properties). It knows
// the phone's Google account (none by default) and answers a request that carries a Sign in with
// Google option with a Google ID token credential for that account, whose token is made from the
// request; with no account, as the service does when nothing matches; a closed picker, a cancel.
package uz.kalki.fit.stubs;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executor;

@Implements(value = CredentialManager.class, minSdk = 34)
public class GoogleHisob {
    private static String hisob;
    private static boolean yopiladi;
    private static Object telefon;

    /** The phone's Google account (an e-mail address), or null for none. */
    public static void hisob(String email) {
        yangi();
        hisob = email;
    }

    /** Whether the user closes the account picker. */
    public static void yopadi(boolean ha) {
        yangi();
        yopiladi = ha;
    }

    /** Each run's application is a new phone, with no account. */
    private static synchronized void yangi() {
        if (telefon != RuntimeEnvironment.getApplication()) {
            telefon = RuntimeEnvironment.getApplication();
            hisob = null;
            yopiladi = false;
        }
    }

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancel,
            Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        yangi();
        executor.execute(() -> {
            if (yopiladi) {
                callback.onError(new GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "closed"));
                return;
            }
            for (CredentialOption o : request.getCredentialOptions()) {
                if (hisob == null || !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(o.getType())) continue;
                String mijoz = GetSignInWithGoogleOption.createFrom(o.getCredentialRetrievalData()).getServerClientId();
                GoogleIdTokenCredential g = new GoogleIdTokenCredential.Builder()
                        .setId(hisob).setIdToken(idToken(mijoz, hisob)).build();
                callback.onResult(new GetCredentialResponse(new Credential(g.getType(), g.getData())));
                return;
            }
            callback.onError(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "no account"));
        });
    }

    /** An unsigned JWT naming the client and the account. */
    private static String idToken(String mijoz, String email) {
        long t = System.currentTimeMillis() / 1000;
        try {
            String yuk = new JSONObject().put("iss", "https://accounts.google.com").put("aud", mijoz).put("azp", mijoz)
                    .put("sub", Integer.toUnsignedString(email.hashCode())).put("email", email)
                    .put("iat", t).put("exp", t + 3600).toString();
            return b64("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + b64(yuk) + ".";
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }
}
