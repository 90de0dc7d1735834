package cz.dorvezo.forms.activity;

import androidx.annotation.MainThread;

/**
 * Screen that resets the application to its unprovisioned state. What a reset does is given by the
 * injected {@link ResetContext}.
 */
public class ResetActivity extends Activity {
    /**
     * Performs the reset steps; set by the injector.
     */
    public interface ResetContext {
        /** Asks for the reset; it is carried out when the library next terminates or starts. */
        @MainThread void requestReset();

        /** Removes every notification the application shows. */
        @MainThread void cancelAllNotifications();

        /** Drops the state kept in memory for the reset application. */
        @MainThread void onReset();
    }

    public ResetContext mResetContext;
}
