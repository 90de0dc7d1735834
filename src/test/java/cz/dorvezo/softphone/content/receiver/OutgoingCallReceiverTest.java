/*
 * Robolectric test of catching a call dialed in the system dialer. dial sends
 * ACTION_NEW_OUTGOING_CALL as an ordered broadcast whose final receiver records the result data:
 * null when the call was caught, the number when it was let through. The test turns catching on
 * and checks that the caught number starts OutgoingCallDialog. It then picks the default dialer
 * from that dialog's app list and checks that dialing the same number again passes through.
 * mDialed gets one entry per dial, so indexes 0 and 1 are the two dials.
 */
package cz.dorvezo.softphone.content.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.widget.ListView;

import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.call.OutgoingCallDialog;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

import com.google.common.util.concurrent.MoreExecutors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OutgoingCallReceiverTest {
    private final android.app.Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Result data of each dial, in the order dialed.
     */
    private final List<String> mDialed = new ArrayList<>();

    /** The system dialer's broadcast; what it leaves as the result is the number the dialer calls. */
    private void dial(String number) {
        // The initial result data is the number itself. Any receiver may replace or clear it, and
        // the final receiver given here runs after all of them and records what is left.
        mApp.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number),
                null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        mDialed.add(getResultData());
                    }
                }, null, Activity.RESULT_OK, number, null);
        // Idling delivers the broadcast to every receiver before dial returns, so mDialed is
        // filled when the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void caughtCallGoesToTheSystemDialerChosenAndIsThenLetThrough() {
        Instance.library = null;
        // as in a new process: no GSM call that an earlier test placed is to be let through
        ReflectionHelpers.setStaticField(OutgoingCallReceiver.class, "sIgnoreUntil", 0L);
        Application.start();
        // The grants, a resolvable dialer activity and that package set as default dialer prepare
        // the device so the dialog can list com.android.dialer, which the search below looks for.
        shadowOf(mApp).grantPermissions(Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.CALL_PHONE);
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.android.dialer", "com.android.dialer.Dial"));
        shadowOf(mApp.getSystemService(TelecomManager.class)).setDefaultDialerPackage("com.android.dialer");
        SoftphoneGuiContext.instance().catchNewNativeOutgoingCall.set(true);

        dial("123");
        // Null result data means the receiver cleared the number, so the system dialer would not
        // place the call.
        assertNull(mDialed.get(0));
        Intent offer = shadowOf(mApp).getNextStartedActivity();
        assertEquals(OutgoingCallDialog.class.getName(), offer.getComponent().getClassName());
        assertEquals("tel:123", offer.getDataString());

        // A direct executor runs async tasks on the calling thread, so the app list is filled by
        // the time setup and the idle return.
        ShadowPausedAsyncTask.overrideExecutor(MoreExecutors.directExecutor());
        OutgoingCallDialog dialog = Robolectric.buildActivity(OutgoingCallDialog.class, offer).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = dialog.findViewById(R.id.appList);
        // Steps through the adapter's ApplicationInfo items until one has the dialer package; the
        // loop has no bound, so the dialer must be listed.
        int dialer = 0;
        while (!"com.android.dialer".equals(((ApplicationInfo) list.getAdapter().getItem(dialer)).packageName))
            dialer++;
        shadowOf(list).performItemClick(dialer);
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(mApp).getNextStartedActivity();
        // Picking the dialer starts ACTION_CALL aimed at its package; after that, the second dial
        // of the same number keeps the number as its result data.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("com.android.dialer", call.getPackage());

        dial("123");
        assertEquals("123", mDialed.get(1));
    }
}
