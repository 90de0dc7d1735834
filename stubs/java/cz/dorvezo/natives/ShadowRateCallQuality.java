// Stands in for RateCallQuality's native code: posts the survey to the call rating service that the setting
// callRateServiceUrl names, with HttpURLConnection on a background thread.
package cz.dorvezo.natives;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.softphone.call.RateCallQuality;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The survey fields go as a form POST; the service's reply and the URL it came from (after
 * redirects) reach onResponse on the main thread. A failed request calls nothing back.
 */
@Implements(RateCallQuality.class)
public class ShadowRateCallQuality {
    private static final Log LOG = new Log(ShadowRateCallQuality.class);
    private static final int TIMEOUT_MILLIS = 15000;

    @RealObject
    private RateCallQuality mReal;

    /** @return false when no service is set, else true: the survey is being sent */
    @Implementation
    public boolean postRateSurvey(HashMap<String, String> fieldValues) {
        String url = serviceUrl();
        if (url.isEmpty()) {
            LOG.warning("No call rating service");
            return false;
        }
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> field : fieldValues.entrySet()) {
            if (form.length() > 0)
                form.append('&');
            form.append(encode(field.getKey())).append('=').append(encode(field.getValue()));
        }
        new Thread(() -> post(url, form.toString()), "RateCallQuality").start();
        return true;
    }

    @Implementation
    public static boolean isCallRateServiceAvailable() {
        return !serviceUrl().isEmpty();
    }

    @NonNull
    private static String serviceUrl() {
        return new Preferences.Key<>("callRateServiceUrl", "").get();
    }

    @NonNull
    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    private void post(@NonNull String url, @NonNull String form) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (status / 100 != 2)
                throw new IOException("HTTP status " + status);
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; )
                    reply.write(buffer, 0, n);
            }
            String finalUrl = connection.getURL().toString();
            LOG.info("Call rating sent to %s", finalUrl);
            AndroidUtil.handler.post(() -> mReal.onResponse(reply.toString(StandardCharsets.UTF_8), finalUrl));
        } catch (IOException e) {
            LOG.warning("Call rating to %s failed: %s", url, e);
        }
    }
}
