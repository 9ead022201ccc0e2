/*
 * Bridges Android speech recognition into a Capacitor plugin named "Ovoz". mavjud reports whether
 * recognition is available and whether the "mic" permission is granted. tingla checks
 * availability, asks for the microphone permission if needed (micJavobi then continues or
 * rejects), and hands off to boshla. boshla builds a fresh SpeechRecognizer on the UI thread and
 * settles the call once from the listener's callbacks, sending interim text as "qism" events. The
 * fields sr and bekor are shared between calls: each new tingla first rejects the previous pending
 * call and destroys its recognizer.
 */
package uz.kalki.fit.ovoz

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback

// Nutqni matnga aylantirish (speech-to-text):
//   • "mavjud" / "tingla" — SpeechRecognizer orqali tinglash;
//   • "yozRuxsat" — faqat mikrofon ruxsatini olish.
@CapacitorPlugin(
    name = "Ovoz",
    permissions = [Permission(alias = "mic", strings = [Manifest.permission.RECORD_AUDIO])],
)
class OvozPlugin : Plugin() {

    /**
     * The current recognizer, or null when none is active; boshla replaces it and tozala clears
     * it.
     */
    private var sr: SpeechRecognizer? = null

    /** Rejects the tingla call that sr listens for, unless it has already settled. */
    private var bekor: (() -> Unit)? = null

    /**
     * Swallows any exception from destroy so the reference is still cleared; runs after every
     * settled call and when the plugin is destroyed.
     */
    fun tozala() {
        try {
            sr?.destroy()
        } catch (e: Exception) {
        }
        sr = null
    }

    @PluginMethod
    fun mavjud(call: PluginCall) {
        // Never rejects: an unavailable recognizer comes back as ok=false rather than as an error.
        call.resolve(
            JSObject()
                .put("ok", SpeechRecognizer.isRecognitionAvailable(context))
                .put("ruxsat", getPermissionState("mic") == PermissionState.GRANTED)
        )
    }

    @PluginMethod
    fun tingla(call: PluginCall) {
        // Checked before the permission step, so a device without recognition rejects with "yoq"
        // without showing a permission prompt.
        if (!SpeechRecognizer.isRecognitionAvailable(context)) {
            call.reject("yoq", "yoq")
            return
        }
        if (getPermissionState("mic") != PermissionState.GRANTED) {
            // The same call is handed to micJavobi once the user answers the prompt.
            requestPermissionForAlias("mic", call, "micJavobi")
        } else {
            boshla(call)
        }
    }

    // Mikrofon ruxsatini tekshiradi, yo'q bo'lsa so'raydi.
    @PluginMethod
    fun yozRuxsat(call: PluginCall) {
        if (getPermissionState("mic") == PermissionState.GRANTED) {
            call.resolve(JSObject().put("ruxsat", true))
        } else {
            // Unlike tingla, a denial is not an error here: yozJavobi resolves with ruxsat=false.
            requestPermissionForAlias("mic", call, "yozJavobi")
        }
    }

    @PermissionCallback
    private fun yozJavobi(call: PluginCall) {
        call.resolve(JSObject().put("ruxsat", getPermissionState("mic") == PermissionState.GRANTED))
    }

    @PermissionCallback
    private fun micJavobi(call: PluginCall) {
        if (getPermissionState("mic") == PermissionState.GRANTED) {
            boshla(call)
        } else {
            call.reject("ruxsat", "ruxsat")
        }
    }

    // Tinglashni to'xtatadi.
    @PluginMethod
    fun stop(call: PluginCall) {
        // SpeechRecognizer methods must run on the main thread; stop resolves at once, and the
        // pending tingla call is still settled by the listener.
        activity.runOnUiThread {
            try {
                sr?.stopListening()
            } catch (e: Exception) {
            }
        }
        call.resolve()
    }

    private fun boshla(call: PluginCall) {
        // Falls back to "uz-UZ" when the caller passes no "til".
        val til = call.getString("til") ?: "uz-UZ"
        activity.runOnUiThread {
            // Any earlier recognizer is destroyed first, so only one listens at a time. Destroying it
            // gives no callback, so its call is rejected here.
            bekor?.invoke()
            tozala()
            val r = SpeechRecognizer.createSpeechRecognizer(context)
            sr = r
            // Makes sure the call settles exactly once, whether through results, an error, a
            // failed start or a newer tingla.
            var tugadi = false
            // The closure captures this call's own tugadi flag, so a later boshla rejects this
            // call with "xato" only if it is still pending.
            bekor = { if (!tugadi) { tugadi = true; call.reject("xato", "xato") } }

            r.setRecognitionListener(object : RecognitionListener {
                override fun onResults(results: Bundle?) {
                    if (tugadi) return
                    tugadi = true
                    // A missing bundle or an empty result list resolves with text "" instead of
                    // failing.
                    val matn = results
                        ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                        ?.firstOrNull() ?: ""
                    call.resolve(JSObject().put("text", matn))
                    // The bekor closure stays set after this, but tugadi is already true, so
                    // invoking it later does nothing.
                    tozala()
                }

                override fun onError(error: Int) {
                    if (tugadi) return
                    tugadi = true
                    // Collapses the platform error codes into short codes used as both code and
                    // message; for example, ERROR_NO_MATCH is rejected as ("jim", "jim").
                    val kod = when (error) {
                        SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
                        SpeechRecognizer.ERROR_NETWORK,
                        SpeechRecognizer.ERROR_SERVER -> "tarmoq"
                        SpeechRecognizer.ERROR_SPEECH_TIMEOUT,
                        SpeechRecognizer.ERROR_NO_MATCH -> "jim"
                        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "ruxsat"
                        SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED,
                        SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> "yoq"
                        else -> "xato"
                    }
                    call.reject(kod, kod)
                    tozala()
                }

                // Yozilayotgan oraliq matn "qism" hodisasi bilan yuboriladi
                override fun onPartialResults(partialResults: Bundle?) {
                    val p = partialResults
                        ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                        ?.firstOrNull()
                    // Partial results only emit events and never settle the call; a null or empty
                    // list sends nothing.
                    if (p != null) notifyListeners("qism", JSObject().put("text", p))
                }

                override fun onReadyForSpeech(params: Bundle?) {}
                override fun onBeginningOfSpeech() {}
                override fun onRmsChanged(rmsdB: Float) {}
                override fun onBufferReceived(buffer: ByteArray?) {}
                override fun onEndOfSpeech() {}
                override fun onEvent(eventType: Int, params: Bundle?) {}
            })

            // A single free-form result is requested, with partial results turned on; til is used
            // as both the language and the language preference.
            val niyat = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, til)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, til)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)

            try {
                r.startListening(niyat)
            } catch (e: Exception) {
                // Marks the call as settled so that the next tingla's bekor does not reject it a
                // second time.
                tugadi = true
                call.reject("xato", "xato")
                tozala()
            }
        }
    }

    // Plagin yo'q qilinganda tanib olgichni bo'shatish
    override fun handleOnDestroy() {
        // The recognizer is released before the base class finishes its own teardown.
        tozala()
        super.handleOnDestroy()
    }
}
