// Mends the Android host (Robolectric): the final receiver of an ordered broadcast gets its own result, as on Android.
package cz.dorvezo.natives;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBroadcastPendingResult;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Robolectric hands the final receiver the result its previous broadcast left, and finishing it
 * again throws; QrScannerHandler's receiver is the final receiver of the broadcast it sends while
 * it receives one.
 */
@Implements(BroadcastReceiver.class)
public class ShadowBroadcastReceiver extends org.robolectric.shadows.ShadowBroadcastReceiver {
    @RealObject
    private BroadcastReceiver mReceiver;

    @Override
    public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
        BroadcastReceiver.PendingResult result = mReceiver.getPendingResult();
        if (result != null && ((ShadowBroadcastPendingResult) Shadow.extract(result)).getFuture().isDone())
            mReceiver.setPendingResult(null);
        super.onReceive(context, intent, abort);
    }
}
