// Stand-in for the phone's media store: a content provider for MediaStore's authority ("media")
// that keeps the rows inserted and the bytes written to them, with only what GalereyaPlugin calls
// (insert, openOutputStream, update, delete). Robolectric's own content resolver keeps no bytes.
package uz.kalki.fit.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public class MediaOmbor extends ContentProvider {
    /** The rows by their Uri, in the order they were inserted. */
    public final Map<Uri, ContentValues> qatorlar = new LinkedHashMap<>();
    private long keyingi = 1;

    /** Registers the media store as the phone's, for MediaStore.AUTHORITY. */
    public static MediaOmbor ornat() {
        return Robolectric.setupContentProvider(MediaOmbor.class, MediaStore.AUTHORITY);
    }

    /** The bytes kept for a row. */
    public byte[] baytlar(Uri uri) throws IOException {
        return Files.readAllBytes(fayl(uri).toPath());
    }

    private File fayl(Uri uri) {
        File d = new File(getContext().getFilesDir(), "media");
        d.mkdirs();
        return new File(d, String.valueOf(ContentUris.parseId(uri)));
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Uri qator = ContentUris.withAppendedId(uri, keyingi++);
        qatorlar.put(qator, new ContentValues(values));
        return qator;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        ContentValues q = qatorlar.get(uri);
        if (q == null) return 0;
        q.putAll(values);
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        fayl(uri).delete();
        return qatorlar.remove(uri) == null ? 0 : 1;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!qatorlar.containsKey(uri)) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(fayl(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }

    @Override public String getType(Uri uri) { return null; }
}
