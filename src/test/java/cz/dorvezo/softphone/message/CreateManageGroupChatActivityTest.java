/*
 * A Robolectric test that provisions one account and starts the app. It creates a conversation
 * from an incoming message, opens the manage screen for that stream and confirms leaving it. It
 * then checks that the activity's result carries the leave flag but not the stream key, and that
 * the stream can no longer be loaded.
 */
package cz.dorvezo.softphone.message;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContextInterface;
import cz.dorvezo.libsoftphone.SipNetwork;
import cz.dorvezo.libsoftphone.event.EventStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class CreateManageGroupChatActivityTest {
    @Test
    public void removingAConversationReportsTheLeaveApartFromTheStreamKey() {
        // Account a1 comes from inline provisioning XML, and the simulated message below is
        // addressed to that account id.
        new CloudphoneContextInterface().setExternalProvisioning(Xml.parse(new ByteArrayInputStream(
                ("<provisioning><account id=\"a1\"><username>100</username><host>sip.example.test</host></account>"
                        + "</provisioning>").getBytes(StandardCharsets.UTF_8))));
        Application.start();
        // Idling the main looper runs whatever the start posted before any message arrives.
        shadowOf(Looper.getMainLooper()).idle();
        // The key of the stream this message creates is what the manage screen opens and what must
        // be gone at the end.
        String key = SipNetwork.message("a1", "sip:bob@example.test", "hi").getStream().key;
        CreateManageGroupChatActivity activity = Robolectric.buildActivity(CreateManageGroupChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CreateManageGroupChatActivity.class)
                        .putExtra(CreateManageGroupChatActivity.EXTRA_STREAM_KEY, key)).setup().get();

        // The handler is called directly with no view, and it only raises a confirmation dialog.
        activity.onLeaveGroupClicked(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The leave runs from the positive button, so the looper is idled before the result is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.getBooleanExtra(CreateManageGroupChatActivity.EXTRA_LEAVE_GROUP, false));
        // The result names no stream even though the activity was opened with one.
        assertFalse(result.hasExtra(CreateManageGroupChatActivity.EXTRA_STREAM_KEY));
        assertNull(EventStream.load(key));
    }
}
