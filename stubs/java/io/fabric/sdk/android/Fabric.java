// Stand-in for io.fabric.sdk.android (Fabric, not served by any registry): starting kits only logs.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

/** Starts Fabric kits. Nothing is sent anywhere; each kit started is logged. */
public final class Fabric {
    private Fabric() {
    }

    /**
     * Only logs; real Fabric initializes each kit.
     */
    public static void with(@NonNull Context context, @NonNull Kit... kits) {
        for (Kit kit : kits)
            Log.i("Fabric", "Started " + kit.getClass().getSimpleName() + " for " + context.getPackageName());
    }
}
