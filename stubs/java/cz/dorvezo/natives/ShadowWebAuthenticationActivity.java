// Stands in for WebAuthenticationActivity's native code: requests the scanned authentication URL on a background thread.
package cz.dorvezo.natives;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Handle;
import cz.dorvezo.ali.Log;
import cz.dorvezo.forms.activity.WebAuthenticationActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * The URL from the QR code is requested with GET; a 2xx answer authenticates. The result reaches
 * onAuthenticated on the main thread: null on success, else what went wrong.
 * Extends ShadowActivity because Robolectric drives the activity through its shadow.
 */
@Implements(WebAuthenticationActivity.class)
public class ShadowWebAuthenticationActivity extends ShadowActivity {
    private static final Log LOG = new Log(ShadowWebAuthenticationActivity.class);
    private static final int TIMEOUT_MILLIS = 15000;

    @Implementation
    protected Handle authenticate(@NonNull String url) {
        WebAuthenticationActivity activity = (WebAuthenticationActivity) realActivity;
        new Thread(() -> {
            String error = request(url);
            AndroidUtil.handler.post(() -> activity.onAuthenticated(error));
        }, "WebAuthentication").start();
        return new Handle();
    }

    @Nullable
    private static String request(@NonNull String url) {
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (connection instanceof HttpURLConnection) {
                int status = ((HttpURLConnection) connection).getResponseCode();
                if (status / 100 != 2)
                    return "HTTP " + status;
            }
            try (InputStream in = connection.getInputStream()) {
                in.readAllBytes();
            }
            return null;
        } catch (IOException e) {
            LOG.warning("Web authentication at %s failed: %s", url, e);
            return e.getMessage() != null ? e.getMessage() : e.toString();
        }
    }
}
