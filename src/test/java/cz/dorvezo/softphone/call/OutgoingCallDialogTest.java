/*
 * Checks the outgoing call chooser opened for a tel: number. The call permission is granted and
 * another package is set as the default dialer. The activity must then list exactly one app, and
 * choosing it must start an intent aimed at this app's own package that resolves to an activity.
 * AsyncTask work runs inline, so the list is filled once the main looper is idled.
 */
package cz.dorvezo.softphone.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.widget.ListView;

import cz.dorvezo.gui.softphone.R;

import com.google.common.util.concurrent.MoreExecutors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class OutgoingCallDialogTest {
    @Test
    public void thisAppIsOfferedAndGetsTheCall() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        shadowOf(app.getSystemService(TelecomManager.class)).setDefaultDialerPackage("com.android.dialer");
        // directExecutor runs each background task on the calling thread, so whatever the dialog
        // loads through AsyncTask is done at once and only its posted results wait for the idle
        // below.
        ShadowPausedAsyncTask.overrideExecutor(MoreExecutors.directExecutor());
        OutgoingCallDialog dialog = Robolectric.buildActivity(OutgoingCallDialog.class,
                new Intent(app, OutgoingCallDialog.class).setData(Uri.fromParts("tel", "123", null))).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = dialog.findViewById(R.id.appList);
        // A single entry is offered; the click below shows it is this app.
        assertEquals(1, list.getAdapter().getCount());

        // The shadow records the intent the click starts instead of launching it, so
        // getNextStartedActivity can read it back.
        shadowOf(list).performItemClick(0);

        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(app.getPackageName(), call.getPackage());
        assertNotNull(app.getPackageManager().resolveActivity(call, 0));
    }
}
