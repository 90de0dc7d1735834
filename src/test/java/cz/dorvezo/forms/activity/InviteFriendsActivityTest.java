package cz.dorvezo.forms.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContextInterface;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class InviteFriendsActivityTest {
    @Test
    public void smsModeOpensTheSmsAppForTheInvitees() {
        new CloudphoneContextInterface().setExternalProvisioning(Xml.parse(new ByteArrayInputStream(
                ("<provisioning><account id=\"a1\"><username>100</username><host>sip.example.test</host></account>"
                        + "</provisioning>").getBytes(StandardCharsets.UTF_8))));
        Application.start();
        shadowOf(Looper.getMainLooper()).idle();
        SoftphoneGuiContext.instance().invitationMode.set("sms");
        ResolveInfo smsApp = new ResolveInfo();
        smsApp.activityInfo = new ActivityInfo();
        smsApp.activityInfo.packageName = "com.example.sms";
        smsApp.activityInfo.name = "Sms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")), smsApp);
        InviteFriendsActivity activity = Robolectric.buildActivity(InviteFriendsActivity.class,
                new Intent().putExtra(InviteFriendsActivity.PHONE_NUMBER, "+420123")).setup().get();

        activity.onInviteButtonClicked(null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Uri.parse("smsto:+420123"), shadowOf(activity).getNextStartedActivity().getData());
    }
}
