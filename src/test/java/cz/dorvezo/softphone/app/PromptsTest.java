/*
 * Checks prompts and clean-up that run outside the normal call flow: removing the task, exiting
 * during a call, asking for an app rating after a number of calls, and asking about an untrusted
 * server certificate. One account is provisioned before each start. Started activities are drained
 * and filtered by ratingAsked, so each check sees only what was opened since the previous one.
 */
package cz.dorvezo.softphone.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContextInterface;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.SipNetwork;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.call.RateAppActivity;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.service.ExitService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PromptsTest {
    private static final String PROVISIONING = "<provisioning><account id=\"a1\"><title>Office</title>"
            + "<username>alice</username><host>sip.example.test</host></account></provisioning>";

    @Before
    public void setUp() {
        Instance.library = null;
        new CloudphoneContextInterface().setExternalProvisioning(
                Xml.parse(new ByteArrayInputStream(PROVISIONING.getBytes(StandardCharsets.UTF_8))));
        Application.start();
        idle();
    }

    /**
     * Runs all work queued on the main looper.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Rings an incoming call from a caller with no display name and drains, so the app's reaction
     * is complete when the call is returned.
     */
    private static CallEvent ring() {
        CallEvent call = SipNetwork.incomingCall("a1", "sip:bob@sip.example.test", null, false);
        idle();
        return call;
    }

    /** The rating prompt the app opened since the last look, or null. */
    private static Intent ratingAsked() {
        // Empties the queue of started activities and keeps the last RateAppActivity intent;
        // intents without a component are skipped by the null check rather than failing.
        Intent asked = null;
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (RateAppActivity.class.getName().equals(started.getComponent() == null ? null
                    : started.getComponent().getClassName()))
                asked = started;
        }
        return asked;
    }

    @Test
    public void removingTheTaskClosesTheScreensAndExitCancelsTheCallNotice() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // Opening HomeActivity starts ExitService; removing the task through that service finishes
        // the activity.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ExitService.class.getName(), service.getComponent().getClassName());

        Robolectric.buildService(ExitService.class, service).create().get().onTaskRemoved(new Intent());
        assertTrue(home.get().isFinishing());

        CallEvent call = ring();
        Instance.Calls.answerIncoming(call, new Call.DesiredMedia(false, false));
        idle();
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        assertNotNull(notifications.getNotification(NotificationHandler.ID_CALL_IN_PROGRESS));
        // Running the terminator while a call is in progress cancels the call notice.
        Application.terminator.execute();
        idle();
        assertNull(notifications.getNotification(NotificationHandler.ID_CALL_IN_PROGRESS));
    }

    @Test
    public void ratingIsAskedAfterEnoughCallsUntilAnswered() {
        SoftphoneGuiContext context = SoftphoneGuiContext.instance();
        // Rating is enabled with a threshold of 100 calls, and one call is not enough, though it
        // does raise the call count.
        context.rateAppEnabled.set(true);
        context.rateAfterCallCount.set(100);
        SipNetwork.hangUp(ring());
        assertNull(ratingAsked());
        assertTrue(context.totalCallCount.get() > 0);
        // With the count at 99, one more ended call brings it to 100 and the prompt is opened.
        context.totalCallCount.set(99);
        SipNetwork.hangUp(ring());
        Intent asked = ratingAsked();
        assertNotNull(asked);

        RateAppActivity prompt = Robolectric.buildActivity(RateAppActivity.class, asked).setup().get();
        // Choosing later closes the prompt, and the next call does not ask again.
        prompt.findViewById(R.id.later_btn).performClick();
        assertTrue(prompt.isFinishing());
        SipNetwork.hangUp(ring());
        assertNull(ratingAsked());

        // a day later it is asked again; rating opens the store and ends the asking
        context.lastRateAppQuery.set(0L);
        // Setting lastRateAppQuery to 0 lets the next call ask again.
        SipNetwork.hangUp(ring());
        prompt = Robolectric.buildActivity(RateAppActivity.class, ratingAsked()).setup().get();
        prompt.findViewById(R.id.rate_btn).performClick();
        // Rating opens the store page for this package and sets lastRateAppQuery to -1, after
        // which no further call asks.
        assertEquals("market://details?id=" + prompt.getPackageName(),
                shadowOf(prompt).getNextStartedActivity().getDataString());
        assertEquals(-1L, (long) context.lastRateAppQuery.get());
        SipNetwork.hangUp(ring());
        assertNull(ratingAsked());
    }

    @Test
    public void untrustedCertificateIsAskedOnTheScreenInFrontUntilTrusted() {
        // The certificate dialog needs a screen in front, so HomeActivity is opened first.
        Robolectric.buildActivity(HomeActivity.class).setup();
        SipNetwork.untrustedCertificate("sip.example.test");
        Dialog asked = ShadowDialog.getLatestDialog();
        assertTrue(asked.isShowing());
        assertEquals("The certificate of sip.example.test is not valid.",
                ((TextView) asked.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) asked).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Refusing does not trust the host, so the next report opens a new dialog.
        idle();

        SipNetwork.untrustedCertificate("sip.example.test");
        Dialog backed = ShadowDialog.getLatestDialog();
        assertNotSame(asked, backed);
        // Cancelling, as with the back key, counts as not trusting too, and yet another dialog is
        // opened.
        backed.cancel();
        idle();

        SipNetwork.untrustedCertificate("sip.example.test");
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(backed, again);
        ((AlertDialog) again).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the positive button trusts the host, a further report opens no dialog, so the
        // latest is still the same one.
        idle();

        SipNetwork.untrustedCertificate("sip.example.test");
        assertSame(again, ShadowDialog.getLatestDialog());
    }
}
