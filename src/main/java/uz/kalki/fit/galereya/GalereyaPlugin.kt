/*
 * Takes base64-encoded PNG files sent from the web layer as a "files" array and decodes them into
 * name and bytes pairs. It then either saves them to the shared Pictures/KalkiFit album or hands
 * them to the system share sheet. Saving runs from saqla, through a permission request below
 * Android 10, to yoz, which calls bitta once per file on a background thread. Sharing runs through
 * ulash, which writes copies into the cache directory and exposes them through a FileProvider.
 * Both paths reject with "yoq" when no usable file arrives.
 */
package uz.kalki.fit.galereya

import android.Manifest
import android.content.ClipData
import android.content.ContentValues
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import androidx.core.content.FileProvider
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import java.io.File

/**
 * PNG rasmlarni galereyaga saqlaydi va ulashadi.
 *
 * Android 10+ da MediaStore orqali yoziladi — ruxsat shart emas.
 * Android 9 va undan eski uchun WRITE_EXTERNAL_STORAGE so'raladi.
 */
@CapacitorPlugin(
    name = "Galereya",
    permissions = [
        Permission(
            alias = "xotira",
            strings = [Manifest.permission.WRITE_EXTERNAL_STORAGE]
        )
    ]
)
class GalereyaPlugin : Plugin() {

    /**
     * Subfolder under Pictures, used by both the MediaStore relative path and the legacy
     * directory, and echoed back in the saqla result.
     */
    private val papka = "KalkiFit"

    // Plagin borligini va SDK darajasini qaytaradi.
    @PluginMethod
    fun mavjud(call: PluginCall) {
        call.resolve(JSObject().put("ok", true).put("sdk", Build.VERSION.SDK_INT))
    }

    @PluginMethod
    fun saqla(call: PluginCall) {
        // On Android 10 and later the permission check is skipped and writing starts at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            getPermissionState("xotira") != PermissionState.GRANTED
        ) {
            // The same call is handed to xotiraJavobi once the user answers, so it must not be
            // resolved here.
            requestPermissionForAlias("xotira", call, "xotiraJavobi")
            return
        }
        yoz(call)
    }

    @PermissionCallback
    private fun xotiraJavobi(call: PluginCall) {
        if (getPermissionState("xotira") == PermissionState.GRANTED) {
            yoz(call)
        } else {
            call.reject("ruxsat", "ruxsat")
        }
    }

    // web'dan kelgan fayllarni juftlik sifatida olamiz: (nom, baytlar)
    private fun fayllar(call: PluginCall): List<Pair<String, ByteArray>> {
        // A missing "files" array yields an empty list, which both callers turn into a "yoq"
        // rejection.
        val arr = call.getArray("files") ?: return emptyList()
        val ro = mutableListOf<Pair<String, ByteArray>>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // An empty name becomes "kalkifit-<index>.png", and every run of characters outside
            // letters, digits, dot, underscore and hyphen collapses to one underscore before the
            // 80-character cut, so "my photo!.png" becomes "my_photo_.png".
            val nom = o.optString("nom").ifEmpty { "kalkifit-$i.png" }
                .replace(Regex("[^A-Za-z0-9._-]+"), "_").take(80)
            val data = o.optString("data")
            // Entries with empty data are dropped silently, so the result can be shorter than the
            // input array.
            if (data.isNotEmpty()) {
                // The suffix is added after the 80-character cut, so a final name can reach 84
                // characters.
                val png = if (nom.endsWith(".png")) nom else "$nom.png"
                // Malformed base64 throws here, and both callers catch it and reject with "xato".
                ro.add(png to Base64.decode(data, Base64.DEFAULT))
            }
        }
        return ro
    }

    @Suppress("DEPRECATION")
    private fun yoz(call: PluginCall) {
        // Decoding happens on the calling thread before the worker starts, so bad input is
        // rejected at once.
        val ro = try { fayllar(call) } catch (e: Exception) { call.reject("xato", "xato"); return }
        if (ro.isEmpty()) {
            call.reject("yoq", "yoq")
            return
        }
        Thread {
            try {
                var soni = 0
                for ((nom, bayt) in ro) {
                    if (bitta(nom, bayt)) soni++
                }
                // Success needs every file written: if one of three fails, the other two stay in
                // the gallery but the call still rejects with "xotira".
                if (soni == ro.size) {
                    call.resolve(JSObject().put("n", soni).put("papka", "Pictures/$papka"))
                } else {
                    call.reject("xotira", "xotira")
                }
            } catch (e: SecurityException) {
                call.reject("ruxsat", "ruxsat")
            } catch (e: Exception) {
                call.reject("xotira", "xotira")
            }
        }.start()
    }

    /** Bitta rasmni joyiga qo'yadi. Muvaffaqiyatli bo'lsa true. */
    @Suppress("DEPRECATION")
    private fun bitta(nom: String, bayt: ByteArray): Boolean {
        val resolver = context.contentResolver
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // IS_PENDING set to 1 keeps the entry hidden from other apps until the bytes are
            // written and the flag is cleared below.
            val qiymat = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, nom)
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/$papka")
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, qiymat)
                ?: return false
            return try {
                // A null stream deletes the row just inserted and reports failure instead of
                // leaving an empty image behind.
                resolver.openOutputStream(uri)?.use { it.write(bayt) }
                    ?: run { resolver.delete(uri, null, null); return false }
                // The values are cleared so the update sends only the IS_PENDING change.
                qiymat.clear()
                qiymat.put(MediaStore.Images.Media.IS_PENDING, 0)
                resolver.update(uri, qiymat, null, null)
                true
            } catch (e: Exception) {
                // yarim yozilgan yozuvni o'chiramiz
                try { resolver.delete(uri, null, null) } catch (ignore: Exception) {}
                false
            }
        } else {
            // Android 9 va undan eski: to'g'ridan-to'g'ri faylga
            val katalog = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                papka
            )
            if (!katalog.exists() && !katalog.mkdirs()) return false
            var fayl = File(katalog, nom)
            var i = 1
            // Existing files are never overwritten: if photo.png exists, photo-1.png, then
            // photo-2.png and so on are tried, each built from the base name.
            while (fayl.exists()) {
                fayl = File(katalog, nom.removeSuffix(".png") + "-$i.png"); i++
            }
            // Write errors propagate to the catch in yoz, which rejects the whole call.
            fayl.outputStream().use { it.write(bayt) }
            // Asks the media scanner to index the new file so the gallery shows it; no completion
            // callback is used, so true is returned before the scan ends.
            MediaScannerConnection.scanFile(
                context, arrayOf(fayl.absolutePath), arrayOf("image/png"), null
            )
            return true
        }
    }

    @PluginMethod
    fun ulash(call: PluginCall) {
        val ro = try { fayllar(call) } catch (e: Exception) { call.reject("xato", "xato"); return }
        if (ro.isEmpty()) { call.reject("yoq", "yoq"); return }
        try {
            // A fixed cache subfolder is used, so a later share with the same file name overwrites
            // the earlier copy.
            val katalog = File(context.cacheDir, "ulashish").apply { mkdirs() }
            val uris = ArrayList<Uri>()
            for ((nom, bayt) in ro) {
                val f = File(katalog, nom)
                f.writeBytes(bayt)
                // getUriForFile throws if no provider with this authority covers the cache path,
                // and that ends in a "xato" rejection.
                uris.add(FileProvider.getUriForFile(
                    context, context.packageName + ".fileprovider", f
                ))
            }
            val matn = call.getString("text") ?: ""
            val intent = Intent(
                if (uris.size == 1) Intent.ACTION_SEND else Intent.ACTION_SEND_MULTIPLE
            )
            intent.type = "image/*"
            // One file is sent as a single EXTRA_STREAM with ACTION_SEND; two or more go as a list
            // with ACTION_SEND_MULTIPLE.
            if (uris.size == 1) {
                intent.putExtra(Intent.EXTRA_STREAM, uris[0])
            } else {
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            }
            if (matn.isNotEmpty()) intent.putExtra(Intent.EXTRA_TEXT, matn)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // URI o'qish ruxsati qabul qiluvchiga o'tishi uchun barcha URI'lar ClipData'ga ham qo'yiladi
            val klip = ClipData.newRawUri("KalkiFit", uris[0])
            for (i in 1 until uris.size) klip.addItem(ClipData.Item(uris[i]))
            intent.clipData = klip
            val tanla = Intent.createChooser(intent, "KalkiFit").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(tanla)
            // Resolves as soon as the chooser starts, not when the user finishes sharing.
            call.resolve(JSObject().put("ok", true))
        } catch (e: Exception) {
            call.reject("xato", "xato")
        }
    }
}
