/*
 * Checks the status notification the app posts on start: its title joins the account title and the
 * registration state, and its content intent targets the launcher alias, which the package manager
 * must resolve. Only provisioning is done in setUp; the test starts the application itself.
 */
package cz.dorvezo.softphone.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContextInterface;
import cz.dorvezo.libsoftphone.Instance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class StatusNotificationTest {
    private static final String PROVISIONING = "<provisioning><account id=\"a1\"><title>Office</title>"
            + "<username>alice</username><host>sip.example.test</host></account></provisioning>";

    @Before
    public void setUp() {
        Instance.library = null;
        new CloudphoneContextInterface().setExternalProvisioning(
                Xml.parse(new ByteArrayInputStream(PROVISIONING.getBytes(StandardCharsets.UTF_8))));
    }

    /**
     * Returns the first posted notification on the status channel, and fails the test if there is
     * none.
     */
    private static Notification status() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (Instance.Notifications.CHANNEL_ID.equals(notification.getChannelId()))
                return notification;
        }
        throw new AssertionError("no status notification");
    }

    private static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void statusShowsRegistrationStateAndOpensLauncher() {
        Application.start();
        // Draining the looper after start lets the registration finish and the status notice be
        // posted.
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = status();
        // Title is the account title, a colon, then the state, here "Office: Registered".
        assertEquals("Office: Registered", title(notification));
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        // The launcher alias must resolve to an activity, otherwise tapping the notice would open
        // nothing.
        assertEquals(SoftphoneApplication.ALIAS_LAUNCHER, opened.getComponent().getClassName());
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(opened, 0));
    }
}
