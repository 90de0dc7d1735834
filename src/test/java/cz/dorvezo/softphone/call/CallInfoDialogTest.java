/*
 * Checks that an open call info dialog goes away once its call ends. One account is provisioned,
 * the application is started, an incoming call is raised on that account through SipNetwork, and
 * the dialog is shown in a bare activity before the call is hung up. The main looper is idled
 * after each step because the fragment transactions and call events it waits for are delivered
 * there.
 */
package cz.dorvezo.softphone.call;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContextInterface;
import cz.dorvezo.libsoftphone.SipNetwork;
import cz.dorvezo.libsoftphone.event.CallEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class CallInfoDialogTest {
    @Test
    public void endOfTheCallDismissesTheInfoSheet() {
        // The account id given here is the one the incoming call below is raised on.
        new CloudphoneContextInterface().setExternalProvisioning(Xml.parse(new ByteArrayInputStream(
                ("<provisioning><account id=\"a1\"><username>100</username><host>sip.example.test</host></account>"
                        + "</provisioning>").getBytes(StandardCharsets.UTF_8))));
        Application.start();
        shadowOf(Looper.getMainLooper()).idle();
        CallEvent call = SipNetwork.incomingCall("a1", "sip:bob@example.test", "Bob", false);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CallInfoDialog dialog = new CallInfoDialog();
        dialog.show(activity.getSupportFragmentManager(), "info");
        shadowOf(Looper.getMainLooper()).idle();
        // show only commits a fragment transaction, so isAdded becomes true only after the idle
        // above runs it.
        assertTrue(dialog.isAdded());

        SipNetwork.hangUp(call);
        shadowOf(Looper.getMainLooper()).idle();

        // Dismissal is also a queued transaction, so the idle after hangUp must come before this
        // check.
        assertFalse(dialog.isAdded());
    }
}
