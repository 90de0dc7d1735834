/*
 * Tests the invite screen against provisioning with one web service contact, Alice, who has two
 * phone entries. Recipients come from typed numbers, from contact suggestions with a number picked
 * in a dialog, or from a number passed in the PHONE_NUMBER extra. The tests drive the screen
 * through the type and send helpers. In sms mode they check the intent handed to the SMS app. In
 * the other cases they check the toast shown. One test checks that a typed message survives a
 * pause and resume.
 */
package cz.dorvezo.forms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContextInterface;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class InviteFriendsActivityTest {
    @Before
    public void setUp() {
        Instance.library = null;
        // Alice's entries are provisioned in the order work then home, so +420111 is item 0 and
        // +420222 is item 1 in the number picker.
        new CloudphoneContextInterface().setExternalProvisioning(Xml.parse(new ByteArrayInputStream(
                ("<provisioning><settings><selectedContactSource>2</selectedContactSource></settings>"
                        + "<account id=\"a1\"><username>100</username><host>sip.example.test</host></account>"
                        + "<contact source=\"WEB_SERVICE\" id=\"c1\"><displayName>Alice</displayName>"
                        + "<entry type=\"tel\" uri=\"+420111\" label=\"work\"/><entry type=\"tel\" uri=\"+420222\" label=\"home\"/>"
                        + "</contact></provisioning>").getBytes(StandardCharsets.UTF_8))));
        Application.start();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static InviteFriendsActivity open(Intent intent) {
        return Robolectric.buildActivity(InviteFriendsActivity.class, intent).setup().get();
    }

    /**
     * Idles a second of looper time after the text change, so work the screen delays after typing,
     * such as filling the suggestion list, has run before the next step.
     */
    private static void type(InviteFriendsActivity activity, String text) {
        ((TextView) activity.findViewById(R.id.address_input)).setText(text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void send(InviteFriendsActivity activity) {
        activity.findViewById(R.id.invite_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void smsModeOpensTheSmsAppForTypedAndChosenRecipients() {
        // sms mode hands the invitation to an SMS app, so a resolver for smsto: is registered;
        // without one, the last test shows the screen toasts that SMS is unsupported.
        SoftphoneGuiContext.instance().invitationMode.set("sms");
        ResolveInfo smsApp = new ResolveInfo();
        smsApp.activityInfo = new ActivityInfo();
        smsApp.activityInfo.packageName = "com.example.sms";
        smsApp.activityInfo.name = "Sms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")), smsApp);
        InviteFriendsActivity activity = open(new Intent());

        // The trailing comma and space close +420333 as a recipient before ali is typed to search
        // the contacts.
        type(activity, "+420333, ");
        type(activity, "ali");
        ListView suggestions = activity.findViewById(R.id.contactListView);
        // Tapping Alice, who has two numbers, opens a dialog to choose one; picking item 1 chooses
        // the home number +420222.
        suggestions.getAdapter().getView(0, null, suggestions).performClick();
        ListView numbers = ShadowDialog.getLatestDialog().findViewById(R.id.phone_list);
        numbers.performItemClick(numbers.getAdapter().getView(1, null, numbers), 1, 1);
        send(activity);

        Intent sms = shadowOf(activity).getNextStartedActivity();
        // Recipients are joined by commas in the smsto: URI in the order they were added, and the
        // message shown on the screen goes in the sms_body extra.
        assertEquals(Uri.parse("smsto:+420333,+420222"), sms.getData());
        assertEquals(((TextView) activity.findViewById(R.id.invite_message_text)).getText().toString(),
                sms.getStringExtra("sms_body"));
    }

    @Test
    public void typedMessageStaysWhenTheScreenComesBack() {
        ActivityController<InviteFriendsActivity> screen =
                Robolectric.buildActivity(InviteFriendsActivity.class, new Intent()).setup();
        TextView message = screen.get().findViewById(R.id.invite_message_text);
        message.setText("Come over");
        // The controller pauses and resumes the same instance; the typed text must not be replaced
        // by the screen's own pause and resume handling.
        screen.pause().resume();
        assertEquals("Come over", message.getText().toString());
    }

    @Test
    public void refusesWithoutRecipientsAndToastsWhatTheModeGives() {
        InviteFriendsActivity activity = open(new Intent());
        // With no recipients, send only toasts the add contacts message.
        send(activity);
        assertEquals(activity.getString(R.string.add_invite_contacts), ShadowToast.getTextOfLatestToast());

        // A number given in PHONE_NUMBER counts as a recipient; in the mode used before sms is
        // set, sending toasts that the invitation was sent.
        send(open(new Intent().putExtra(InviteFriendsActivity.PHONE_NUMBER, "+420123")));
        assertEquals(activity.getString(R.string.invitation_sent), ShadowToast.getTextOfLatestToast());

        SoftphoneGuiContext.instance().invitationMode.set("sms");
        // In sms mode with no SMS app registered, the toast says SMS is unsupported and no
        // activity is started.
        activity = open(new Intent().putExtra(InviteFriendsActivity.PHONE_NUMBER, "+420123"));
        send(activity);
        assertEquals(activity.getString(R.string.device_donot_support_sms), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
