/*
 * Checks that the call quality survey goes to the URL held in the callRateServiceUrl preference.
 * With the preference empty, the service counts as unavailable and posting returns false. A local
 * HttpServer is then started, its /rate address is stored in the preference, and the same form is
 * posted again. The test waits on the main looper for the reply callback, then checks the reply
 * with its final URL and the form-encoded body the server received.
 */
package cz.dorvezo.softphone.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RateCallQualityTest {
    /**
     * Created in the test and stopped in tearDown, so the port is released even when an assertion
     * fails.
     */
    private HttpServer mServer;

    @After
    public void tearDown() {
        if (mServer != null)
            mServer.stop(0);
    }

    @Test
    public void surveyIsPostedToTheServiceThatTheSettingNames() throws IOException {
        Instance.library = null;
        Preferences.Key<String> url = new Preferences.Key<>("callRateServiceUrl", "");
        // Stores an empty URL, so the first half runs with no service named.
        url.set("");
        HashMap<String, String> fields = new HashMap<>();
        fields.put("rating", "4");
        // The ampersand and spaces test the form encoding: they must arrive as %26 and +, as
        // asserted at the end.
        fields.put("comment", "echo & noise");
        List<String> replies = new ArrayList<>();
        RateCallQuality survey = new RateCallQuality();
        assertFalse(RateCallQuality.isCallRateServiceAvailable());
        // The last assertion shows replies holds a single entry, so this callback is never called
        // when no service is set.
        assertFalse(survey.postRateSurvey(fields, (output, finalUrl) -> replies.add(output)));

        List<String> posted = new ArrayList<>();
        // Port 0 lets the system choose a free port, which getAddress reads back below.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/rate", exchange -> {
            posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] reply = "thanks".getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent, so the client gets a fixed-length response of
            // "thanks".
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        mServer.start();
        String service = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/rate";
        url.set(service);
        assertTrue(RateCallQuality.isCallRateServiceAvailable());
        assertTrue(survey.postRateSurvey(fields, (output, finalUrl) -> replies.add(output + " " + finalUrl)));
        // The reply comes on the main looper, which runs only when the test idles it.
        ShadowPausedLooper looper = Shadow.extract(Looper.getMainLooper());
        // The loop is capped at ten seconds. poll gives the background request up to 100 ms to
        // post, idle runs what was posted, and the loop ends as soon as the callback has added the
        // reply.
        long deadline = System.currentTimeMillis() + 10000;
        while (replies.isEmpty() && System.currentTimeMillis() < deadline) {
            looper.poll(100);
            looper.idle();
        }
        assertEquals(List.of("thanks " + service), replies);
        assertEquals(1, posted.size());
        // The body is passed as the failure message, so a mismatch shows what the server actually
        // received.
        assertTrue(posted.get(0), posted.get(0).contains("rating=4"));
        assertTrue(posted.get(0), posted.get(0).contains("comment=echo+%26+noise"));
    }
}
