/*
 * Tests how incoming push payloads are handled. `setUp` resets the library and installs a
 * one-account provisioning whose selector is "sel1". `push` builds a payload with the alert text,
 * the selector under "s" and a caller under "c". Pushes are handled first without the app running,
 * and then with it running: only a push whose selector matches the provisioned account may be
 * recorded.
 */
package cz.dorvezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContextInterface;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.history.CallEventQuery;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.softphone.app.NotificationHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The selector "sel1" is what a push's "s" value must equal to be matched to account "a1".
     */
    private static final String PROVISIONING = "<provisioning><account id=\"a1\"><title>Office</title>"
            + "<username>alice</username><host>sip.example.test</host><selector>sel1</selector>"
            + "</account></provisioning>";

    @Before
    public void setUp() {
        Instance.library = null;
        new CloudphoneContextInterface().setExternalProvisioning(
                Xml.parse(new ByteArrayInputStream(PROVISIONING.getBytes(StandardCharsets.UTF_8))));
    }

    private static ShadowNotificationManager notifications() {
        Context context = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static Map<String, String> push(String alert, String selector) {
        Map<String, String> push = new HashMap<>();
        push.put("alert", alert);
        push.put("s", selector);
        push.put("c", "bob@sip.example.test");
        return push;
    }

    @Test
    public void alertPushBeforeStartIsShownOnceStarted() throws InterruptedException {
        // the push service delivers on a worker thread, before anything started the app
        Thread receiver = new Thread(() -> Application.handlePush(push("Meeting at ten", "sel1")));
        receiver.start();
        receiver.join();
        // Before the main looper runs, the app is not started and no push notification exists.
        assertFalse(Application.isRunning());
        assertNull(notifications().getNotification(NotificationHandler.ID_PUSH));

        // Running the queued main-looper work both starts the app and shows the alert.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(Application.isRunning());
        Notification shown = notifications().getNotification(NotificationHandler.ID_PUSH);
        assertEquals("Meeting at ten", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void missedCallPushIsRecordedByTheLibraryForItsAccountOnly() {
        Application.start();
        // "removed-account" matches no provisioned selector, so this push must leave no event; the
        // count of 1 below proves it.
        Application.handlePush(push("incoming_call_missed", "removed-account"));
        Application.handlePush(push("incoming_call_missed", "sel1"));
        shadowOf(Looper.getMainLooper()).idle();

        CallEventQuery query = new CallEventQuery();
        query.streamKey = StreamQuery.legacyCallHistoryStreamKey();
        query.resultMask = 2;
        Event[] missed = Instance.Events.fetch(query, new EventPaging()).events;
        assertEquals(1, missed.length);
        assertEquals("a1", missed[0].getAccountId());
        Notification shown = notifications().getNotification(NotificationHandler.ID_MISSED_CALL);
        // The title counts one missed call, so the unmatched push did not add to the notification
        // either.
        assertEquals("1 missed call", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }
}
