package cz.dorvezo.forms.activity;

import android.os.Bundle;

import androidx.annotation.MainThread;
import androidx.annotation.Nullable;

import cz.dorvezo.app.Application;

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

    /**
     * Has no initialiser, so it must be injected before onCreate runs.
     */
    public ResetContext mResetContext;

    /**
     * Resets at once: the library terminates, which carries out the requested reset, and the
     * application starts afresh from its launcher screen.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before the terminator runs, because the reset is carried out when the library
        // terminates.
        mResetContext.requestReset();
        mResetContext.cancelAllNotifications();
        mResetContext.onReset();
        Application.terminator.execute();
        // The launcher screen is started before this one finishes, so back never returns to the
        // reset screen.
        startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
        finish();
    }
}
