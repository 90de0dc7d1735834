// Stand-in for com.crashlytics.android (Crashlytics, not served by any registry): reports go to the local log only.
package com.crashlytics.android;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.fabric.sdk.android.Kit;

/** Crash reporting kit. Nothing is uploaded; logged lines go to android.util.Log. */
public class Crashlytics extends Kit {
    /** Writes a line for crash reports, here to the local log at the given priority. */
    public static void log(int priority, @Nullable String tag, @NonNull String message) {
        android.util.Log.println(priority, tag == null ? "Crashlytics" : tag, message);
    }
}
