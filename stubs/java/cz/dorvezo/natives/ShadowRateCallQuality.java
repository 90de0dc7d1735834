// Stands in for RateCallQuality's native code: posts the survey form to the call rating service set for the run.
package cz.dorvezo.natives;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.softphone.call.RateCallQuality;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The service is available once {@link #setServiceUrl} named one (nothing is provisioned with it
 * here). A survey is POSTed as a form on a background thread; a 2xx answer reaches
 * RateCallQuality.onResponse on the main thread with the body and the URL finally reached.
 */
@Implements(RateCallQuality.class)
public class ShadowRateCallQuality {
    private static final Log LOG = new Log(ShadowRateCallQuality.class);

    private static String sServiceUrl;

    @RealObject
    private RateCallQuality mReal;

    /** @return false when no service is available, true once the survey is on its way */
    @Implementation
    public boolean postRateSurvey(HashMap<String, String> fieldValues) {
        final String service = sServiceUrl;
        if (service == null) {
            LOG.warning("No call rating service");
            return false;
        }
        final Map<String, String> fields = new HashMap<>(fieldValues);
        new Thread(() -> post(service, fields), "RateCallQuality").start();
        return true;
    }

    @Implementation
    public static boolean isCallRateServiceAvailable() {
        return sServiceUrl != null;
    }

    /** Sets the HTTP address of the call rating service; null: none. */
    public static void setServiceUrl(@Nullable String url) {
        sServiceUrl = url;
    }

    @Resetter
    public static void reset() {
        sServiceUrl = null;
    }

    private void post(@NonNull String service, @NonNull Map<String, String> fields) {
        Uri.Builder form = new Uri.Builder();
        for (Map.Entry<String, String> field : fields.entrySet())
            form.appendQueryParameter(field.getKey(), field.getValue());
        String query = form.build().getEncodedQuery();
        byte[] body = (query != null ? query : "").getBytes(StandardCharsets.UTF_8);
        try {
            URLConnection opened = new URL(service).openConnection();
            if (!(opened instanceof HttpURLConnection))
                throw new IOException("Not an HTTP service: " + service);
            HttpURLConnection connection = (HttpURLConnection) opened;
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            if (status / 100 != 2)
                throw new IOException("HTTP status " + status);
            String output;
            try (InputStream in = connection.getInputStream()) {
                output = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            String finalUrl = connection.getURL().toString();
            AndroidUtil.handler.post(() -> mReal.onResponse(output, finalUrl));
        } catch (IOException e) {
            LOG.warning("Call rating survey to %s failed: %s", service, e);
        }
    }
}
