package uz.kalki.fit;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Forwards the user to the public privacy page section about steps, then closes.
 */
public class HcRationaleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If no app can open the link, the exception is swallowed, and finish() still closes this
        // screen.
        try {
            Intent i = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(BuildConfig.KF_SITE + "/maxfiylik#qadam"));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Exception ignored) { }
        finish();
    }
}
