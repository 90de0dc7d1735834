// Stand-in for the softphone SDK's activity lifecycle listener interfaces.
package cz.dorvezo.libsoftphone.support.lifecycle.listeners;

import android.app.Activity;

import androidx.annotation.NonNull;

/**
 * Activity lifecycle callbacks delivered by {@link cz.dorvezo.libsoftphone.support.lifecycle.LifecycleTracker} to
 * the listeners registered with it.
 */
public class LifecycleListeners {
    public interface OnActivityResumed {
        void onActivityResumed(@NonNull Activity activity);
    }

    public interface OnActivityPaused {
        void onActivityPaused(@NonNull Activity activity);
    }

    public interface OnActivityStopped {
        void onActivityStopped(@NonNull Activity activity);
    }
}
