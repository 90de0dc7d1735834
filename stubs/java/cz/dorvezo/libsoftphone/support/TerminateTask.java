// Stand-in for the softphone SDK's termination task: ends calls and registrations in memory, reports back, then
// leaves the application as a new process would find it.
package cz.dorvezo.libsoftphone.support;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.MainThread;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;

import java.lang.reflect.Field;

/**
 * Terminates the running library: calls are ended and accounts unregistered on the main thread, after which
 * {@link #onTerminated()} runs. Until then the termination can be cancelled.
 */
public class TerminateTask {
    private static final Log LOG = new Log(TerminateTask.class);
    private static final Handler sMain = new Handler(Looper.getMainLooper());

    private final Runnable mRun = this::run;
    private boolean mPending;

    /**
     * Starts terminating; the library reports {@link Instance.State#isTerminating()} until it is done or cancelled.
     */
    public void execute() {
        if (mPending)
            return;
        LOG.info("Terminating");
        mPending = true;
        Instance.State.setTerminating(true);
        sMain.post(mRun);
    }

    /**
     * Stops a termination that has not run yet.
     */
    public void cancel() {
        if (!mPending)
            return;
        LOG.info("Termination cancelled");
        sMain.removeCallbacks(mRun);
        mPending = false;
        Instance.State.setTerminating(false);
    }

    private void run() {
        mPending = false;
        Instance.State.shutdown();
        onTerminated();
        endProcess();
    }

    /**
     * The library ends the process once it has terminated. Here the process lives on, so it is left as a new process
     * would find it: the library unloaded (its in-memory state is dropped at the next load) and the application not
     * running, so the next start creates the context again.
     */
    private static void endProcess() {
        Instance.library = null;
        Instance.setObserver(null);
        try {
            Field running = Application.class.getDeclaredField("mRunning");
            running.setAccessible(true);
            running.setBoolean(Application.instance(), false);
        } catch (ReflectiveOperationException e) {
            LOG.error("Cannot mark the application stopped: %s", e);
        }
    }

    /**
     * Called on the main thread once the library has terminated.
     */
    @MainThread
    protected void onTerminated() {
        LOG.info("Terminated");
    }
}
