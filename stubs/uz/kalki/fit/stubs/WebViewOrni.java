// Stand-in for the phone's WebView, which renders the web page: Robolectric's WebView, keeping every
// script it is given with its callback, so that the page's part (the tests and Ishga) can read and
// answer them; and the service worker controller that the WebView provider hands out, which
// Robolectric has not. Both are named in robolectric.properties.
package uz.kalki.fit.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(WebView.class)
public class WebViewOrni extends ShadowWebView {
    /** Each script given to a WebView, with its callback: {script, callback}. */
    public static final List<Object[]> skriptlar = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        skriptlar.add(new Object[] {script, callback});
        super.evaluateJavascript(script, callback);
    }

    @Implements(ServiceWorkerController.class)
    public static class Xizmatchi {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) { }
            };
        }
    }
}
