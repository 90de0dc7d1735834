/*
 * Checks that an account provisioned with its own ringtone and text tone rings with the ringtone
 * player only until the call is hung up, and that a later message is posted on a message channel
 * whose sound is that text tone. Provisioning is handed over before Application.start, and the
 * main looper is drained so queued start-up work runs before any SIP event is simulated.
 */
package cz.dorvezo.ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContextInterface;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.SipNetwork;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.natives.ShadowRingtonePlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class RingtoneHandlerTest {
    /**
     * Text tone given to account a1 in the provisioning; the same value is later expected as the
     * message channel's sound.
     */
    private static final String TEXT_TONE = "content://media/internal/audio/media/7";

    @Test
    public void accountsOwnToneRingsUntilTheCallEndsAndMessagesSoundItsTextTone() {
        // Cleared before start so that start builds its state again and does not reuse what an
        // earlier test left in the JVM.
        Instance.library = null;
        new CloudphoneContextInterface().setExternalProvisioning(Xml.parse(new ByteArrayInputStream((
                "<provisioning><account id=\"a1\"><username>100</username><host>sip.example.test</host>"
                        + "<ringtone>qr_ack</ringtone><textTone>" + TEXT_TONE + "</textTone></account>"
                        + "</provisioning>").getBytes(StandardCharsets.UTF_8))));
        Application.start();
        shadowOf(Looper.getMainLooper()).idle();

        // The ringtone player shadow reports playing as soon as the call arrives, with no looper
        // drain, and stops on hang-up.
        CallEvent call = SipNetwork.incomingCall("a1", "sip:bob@example.test", "Bob", false);
        assertTrue(ShadowRingtonePlayer.isPlaying());
        SipNetwork.hangUp(call);
        assertFalse(ShadowRingtonePlayer.isPlaying());

        SipNetwork.message("a1", "sip:bob@example.test", "Hello");
        // Draining lets the message notification be posted before the notification manager is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification message = null;
        // The channel id is matched by prefix because it carries a suffix after 004_message. If
        // several match, the last one wins; if none matches, message stays null and the next line
        // fails.
        for (Notification posted : shadowOf(manager).getAllNotifications())
            if (posted.getChannelId().startsWith("004_message"))
                message = posted;
        // The sound is read from the channel and not from the notification, since on channel-based
        // Android the channel owns the sound.
        assertEquals(Uri.parse(TEXT_TONE), manager.getNotificationChannel(message.getChannelId()).getSound());
    }
}
