// Stand-in for the softphone SDK's lifecycle tracker: follows the application's activities through the platform's
// ActivityLifecycleCallbacks and asks runtime permissions from the resumed one.
package cz.dorvezo.libsoftphone.support.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.permission.PermissionCallback;
import cz.dorvezo.libsoftphone.support.lifecycle.dispatcher.ServiceLifecycleDispatcher;
import cz.dorvezo.libsoftphone.support.lifecycle.listeners.LifecycleListeners;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks the application's activities and hands their pause, resume and stop to the registered
 * {@link LifecycleListeners} implementations.
 */
public class LifecycleTracker implements Application.ActivityLifecycleCallbacks {
    private static final int REQUEST_CODE_PERMISSION = 0x5d4;
    private static LifecycleTracker sInstance;

    private final CopyOnWriteArrayList<Object> mListeners = new CopyOnWriteArrayList<>();
    private final ServiceLifecycleDispatcher mServiceDispatcher = new ServiceLifecycleDispatcher();
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final List<PendingPermission> mPendingPermissions = new ArrayList<>();
    private final Runnable mAskPermissions = this::askPermissions;
    private WeakReference<Activity> mResumed = new WeakReference<>(null);
    @Nullable private Application mApplication;

    /**
     * @return the tracker, following the application's activities once the application context is known
     */
    @NonNull
    public static synchronized LifecycleTracker getInstance() {
        if (sInstance == null)
            sInstance = new LifecycleTracker();
        // A new application object (as each Robolectric test makes) is followed too.
        if (AndroidUtil.hasContext() && AndroidUtil.getApplication() != sInstance.mApplication) {
            sInstance.mApplication = AndroidUtil.getApplication();
            sInstance.mApplication.registerActivityLifecycleCallbacks(sInstance);
        }
        return sInstance;
    }

    @NonNull
    public ServiceLifecycleDispatcher getServiceStateDispatcher() {
        return mServiceDispatcher;
    }

    /**
     * Adds a listener implementing any of the {@link LifecycleListeners} interfaces.
     */
    public void registerLifecycleListener(@NonNull Object listener) {
        mListeners.addIfAbsent(listener);
    }

    public void unregisterLifecycleListener(@NonNull Object listener) {
        mListeners.remove(listener);
    }

    public boolean isAlreadyRegistered(@NonNull Object listener) {
        return mListeners.contains(listener);
    }

    /**
     * Asks the user for a runtime permission from the resumed activity, or from the next one to resume; the answer
     * is read when that activity is resumed again after the system dialog.
     */
    public void requestPermission(@NonNull String permission, @NonNull PermissionCallback callback) {
        mPendingPermissions.add(new PendingPermission(permission, callback));
        // Permissions asked in the same turn share one system dialog.
        mMain.removeCallbacks(mAskPermissions);
        mMain.post(mAskPermissions);
    }

    private void askPermissions() {
        Activity activity = mResumed.get();
        // a closing screen can't show the dialog: the next one resumed asks
        if (activity == null || activity.isFinishing())
            return;
        Set<String> permissions = new LinkedHashSet<>();
        for (PendingPermission pending : mPendingPermissions) {
            if (pending.mActivity == null) {
                pending.mActivity = new WeakReference<>(activity);
                permissions.add(pending.mPermission);
            }
        }
        if (!permissions.isEmpty())
            ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), REQUEST_CODE_PERMISSION);
    }

    private void answerPermissions(@NonNull Activity activity) {
        for (PendingPermission pending : new ArrayList<>(mPendingPermissions)) {
            if (pending.mActivity == null || pending.mActivity.get() != activity)
                continue;
            mPendingPermissions.remove(pending);
            Permission.Status status;
            if (ContextCompat.checkSelfPermission(activity, pending.mPermission) == PackageManager.PERMISSION_GRANTED)
                status = Permission.Status.Granted;
            else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, pending.mPermission))
                status = Permission.Status.Denied;
            else
                status = Permission.Status.DeniedPermanently;
            pending.mCallback.onResult(status);
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        answerPermissions(activity);
        mResumed = new WeakReference<>(activity);
        askPermissions();
        for (Object listener : mListeners) {
            if (listener instanceof LifecycleListeners.OnActivityResumed)
                ((LifecycleListeners.OnActivityResumed) listener).onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        if (mResumed.get() == activity)
            mResumed = new WeakReference<>(null);
        for (Object listener : mListeners) {
            if (listener instanceof LifecycleListeners.OnActivityPaused)
                ((LifecycleListeners.OnActivityPaused) listener).onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        for (Object listener : mListeners) {
            if (listener instanceof LifecycleListeners.OnActivityStopped)
                ((LifecycleListeners.OnActivityStopped) listener).onActivityStopped(activity);
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // A request whose activity is gone can no longer be answered from it.
        for (PendingPermission pending : new ArrayList<>(mPendingPermissions)) {
            if (pending.mActivity != null && pending.mActivity.get() == activity) {
                mPendingPermissions.remove(pending);
                pending.mCallback.onResult(Permission.Status.Denied);
            }
        }
    }

    private static class PendingPermission {
        final String mPermission;
        final PermissionCallback mCallback;
        // The activity asked from; null until asked.
        WeakReference<Activity> mActivity;

        PendingPermission(String permission, PermissionCallback callback) {
            mPermission = permission;
            mCallback = callback;
        }
    }
}
