/*
 * Tests an action button's visibility conditions and its web-service call under Robolectric.
 * `button` builds an item and merges only the conditions it is given. `network` sets the active
 * network on the shadow ConnectivityManager, which `canShowActionItem` then sees. The web-service
 * test serves a fixed body from a local HTTP server and points the item's uri at it. It then
 * drives the paused main looper until the callback has received that body.
 */
package cz.dorvezo.actionbutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedLooper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActionButtonItemTest {
    /**
     * A null argument leaves that condition unmerged, so the item keeps whatever the GUI
     * attributes give it by default.
     */
    private static ActionButtonItem button(String network, String callStates) {
        ActionButtonItem item = new ActionButtonItem(MergeableNodeAttributes.gui());
        if (network != null)
            item.mergeValue("conditionNetworkType", network);
        if (callStates != null)
            item.mergeValue("conditionCallState", callStates);
        return item;
    }

    /** type is a ConnectivityManager.TYPE_ constant, or -1 for no network. */
    private static void network(int type) {
        ConnectivityManager manager = (ConnectivityManager) AndroidUtil.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type sets the active network info to null, which the tests use for "no
        // connectivity". Any other type installs a connected NetworkInfo of that type.
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void shownOnlyOnItsNetworkAndInItsCallStates() {
        // Call states are merged as one comma-separated list; here Established is allowed and
        // Terminated is not.
        ActionButtonItem item = button("WiFi", "IncomingRinging,Established");
        network(ConnectivityManager.TYPE_WIFI);

        assertTrue(item.canShowActionItem(Call.State.Established));
        assertFalse(item.canShowActionItem(Call.State.Terminated));
        // Switching to mobile breaks only the network condition, so the same allowed state now
        // hides the item.
        network(ConnectivityManager.TYPE_MOBILE);
        assertFalse(item.canShowActionItem(Call.State.Established));
    }

    @Test
    public void anyNeedsSomeNetworkAndOtherValuesNeedNone() {
        // With no network, an unset condition and "none" pass but "any" fails. On mobile the
        // results flip: "any" and "cellular" pass and "none" fails.
        network(-1);
        assertTrue(button(null, null).canShowActionItem(Call.State.Trying));
        assertFalse(button("any", null).canShowActionItem(Call.State.Trying));
        assertTrue(button("none", null).canShowActionItem(Call.State.Trying));
        network(ConnectivityManager.TYPE_MOBILE);
        assertTrue(button("any", null).canShowActionItem(Call.State.Trying));
        assertTrue(button("cellular", null).canShowActionItem(Call.State.Trying));
        assertFalse(button("none", null).canShowActionItem(Call.State.Trying));
    }

    @Test
    public void webServiceResponseReachesTheCallbackOnTheMainThread() throws IOException {
        // Port 0 lets the OS pick a free port, and backlog 0 uses the system default; the real
        // port is read back below to build the uri.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/press", exchange -> {
            // A length of 7 matches the seven bytes of "pressed".
            exchange.sendResponseHeaders(200, 7);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("pressed".getBytes());
            }
        });
        server.start();
        try {
            ActionButtonItem item = button(null, null);
            // With no uri merged yet, the call is expected to report false.
            assertFalse(item.startWebService());
            item.mergeValue("uri", "http://127.0.0.1:" + server.getAddress().getPort() + "/press");
            List<String> responses = new ArrayList<>();
            assertTrue(item.startWebService(responses::add));
            // The response is posted to the main looper, which runs only when the test idles it.
            ShadowPausedLooper looper = Shadow.extract(Looper.getMainLooper());
            // The 10-second deadline turns a lost response into a failed assertion instead of an
            // endless loop.
            long deadline = System.currentTimeMillis() + 10000;
            while (responses.isEmpty()) {
                assertTrue("no response", System.currentTimeMillis() < deadline);
                // `poll` waits up to 100 ms for the server thread to post something; `idle` then
                // runs whatever was posted.
                looper.poll(100);
                looper.idle();
            }
            assertEquals(List.of("pressed"), responses);
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            server.stop(0);
        }
    }
}
