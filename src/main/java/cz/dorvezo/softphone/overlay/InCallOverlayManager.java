/*
 * Keeps an in-call overlay service running while a call is up and the call screen is not in front.
 * A single instance hears call events app-wide, and it hears activity lifecycle events once a call
 * is established. mServiceRunning records which overlay service it started, and null means none.
 * An established call or a paused CallActivity posts a delayed check that starts the video overlay
 * or the button overlay. A resumed CallActivity stops it, and when no non-terminal calls remain
 * the overlay is stopped and the lifecycle listener dropped.
 */
package cz.dorvezo.softphone.overlay;

import android.Manifest;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.libsoftphone.support.lifecycle.LifecycleTracker;
import cz.dorvezo.libsoftphone.support.lifecycle.listeners.LifecycleListeners;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.service.CallActivityButtonService;
import cz.dorvezo.softphone.service.InCallOverlayService;
import cz.dorvezo.softphone.service.VideoService;

public class InCallOverlayManager implements LifecycleListeners.OnActivityPaused,
        LifecycleListeners.OnActivityResumed, Listeners.OnCallRepositoryChanged,
        Listeners.OnCallStateChanged, Listeners.OnMediaStatusChanged {

    private static InCallOverlayManager sInstance;
    /**
     * Class of the overlay service last started here, or null; maybeShowOverlay starts nothing
     * while it is set, and hideOverlay clears it.
     */
    private Class<? extends InCallOverlayService> mServiceRunning;

    /**
     * Checked only by postShowOverlayMsg; the direct maybeShowOverlay call in onMediaStatusChanged
     * does not consult it.
     */
    private boolean mIsDoNotShowOverlay;

    public void setServiceRunning(Class<? extends InCallOverlayService> service) {
        this.mServiceRunning = service;
    }

    public void setDoNotShowOverlay(boolean doNotShowOverlay) {
        this.mIsDoNotShowOverlay = doNotShowOverlay;
    }

    private InCallOverlayManager() {
        hideOverlay();
        Application.listeners.register(this);
    }

    public static void initialize() {
        if (sInstance == null) {
            sInstance = new InCallOverlayManager();
        }
    }

    public static InCallOverlayManager getInstance() {
        initialize();
        return sInstance;
    }

    @Override
    public void onCallRepositoryChanged() {
        // Fires on any repository change, so the overlay is torn down only once every call has
        // reached a terminal state.
        if (Instance.Calls.getNonTerminalCount() == 0) {
            hideOverlay();
            unregisterLifecycleCallback();
        }
    }

    @Override
    public void onCallStateChanged(@NonNull CallEvent event, @NonNull Call.State state) {
        if (state == Call.State.Established) {
            postShowOverlayMsg();
            // Guarded against double registration, since each established call passes through
            // here.
            registerLifecycleCallback();
        }
    }

    @Override
    public void onMediaStatusChanged(@NonNull CallEvent event) {
        // Switches to the video overlay when video becomes wanted both ways and video is not
        // already the running overlay; hideOverlay first clears mServiceRunning, without which
        // maybeShowOverlay would return at once.
        if (!VideoService.class.equals(mServiceRunning)
                && shouldShowVideoOverlay()) {
            hideOverlay();
            maybeShowOverlay();
        }
    }

    private void hideOverlay() {
        if (mServiceRunning == null) {
            return;
        }

        Context context = AndroidUtil.getContext();
        // Both overlay services are stopped whichever one was started, then the record is cleared.
        context.stopService(new Intent(context, VideoService.class));
        context.stopService(new Intent(context, CallActivityButtonService.class));
        mServiceRunning = null;
    }

    private void maybeShowOverlay() {
        // if service is already running no need to spawn another one
        if (mServiceRunning != null) {
            return;
        }

        // if no call / no need to show the overlay post onPause
        if (Instance.Calls.getNonTerminalCount() == 0) {
            return;
        }

        //if call activity is still visible there is no need to show the overlay for it.
        CallActivity callActivity = Activity.getLast(CallActivity.class);
        if (callActivity != null && callActivity.isActivityResumed()) {
            return;
        }

        // Video takes precedence; the button overlay is used only when system-managed call
        // integration is enabled, and if neither applies nothing starts and mServiceRunning stays
        // null.
        if (shouldShowVideoOverlay()) {
            startService(VideoService.class);
        } else if (shouldShowButtonOverlay()) {
            startService(CallActivityButtonService.class);
        }
    }

    private void startService(Class<? extends InCallOverlayService> service) {
        Context context = AndroidUtil.getContext();
        Intent intent = new Intent(context, service);
        CallEvent selectedCallEvent = findSelectedEvent();
        if (selectedCallEvent != null) {
            // With no active call the extra is left out.
            intent.putExtra("CallEventId", selectedCallEvent.getEventId());
        }

        context.startService(intent);
        mServiceRunning = service;
    }

    private boolean shouldShowVideoOverlay() {
        CallEvent event = findSelectedEvent();
        // The video overlay needs the camera permission
        if (event == null || !AndroidUtil.checkPermission(Manifest.permission.CAMERA)) return false;

        Call.DesiredMedia desiredMedia = Instance.Calls.getDesiredMedia(event);
        // Both directions must be desired: incoming on and outgoing off gives false, so a one-way
        // video call gets the button overlay or none.
        return desiredMedia.incomingVideoEnabled && desiredMedia.outgoingVideoEnabled;
    }

    private boolean shouldShowButtonOverlay() {
        return AndroidUtil.isSystemManagedCallIntegrationEnabled();
    }

    private void registerLifecycleCallback() {
        if (LifecycleTracker.getInstance().isAlreadyRegistered(this)) return;

        LifecycleTracker.getInstance().registerLifecycleListener(this);
    }

    private void unregisterLifecycleCallback()
    {
        LifecycleTracker.getInstance().unregisterLifecycleListener(this);
    }

    // shows the overlay after a short delay, unless it is suppressed
    public void postShowOverlayMsg() {
        if (mIsDoNotShowOverlay) {
            return;
        }
        // The check runs 200 ms later on AndroidUtil.handler, so maybeShowOverlay reads call and
        // activity state as it is then, not when posted.
        AndroidUtil.handler.postDelayed(() -> maybeShowOverlay(), 200);
    }

    @Override
    public void onActivityResumed(android.app.Activity activity) {
        if (activity instanceof CallActivity) {
            hideOverlay();
        }
    }

    @Override
    public void onActivityPaused(android.app.Activity activity) {
        if (activity instanceof CallActivity) {
            postShowOverlayMsg();
        }
    }

    @Nullable
    public CallEvent findSelectedEvent() {
        // The first active call counts as selected; null when there is none.
        CallEvent[] active = Instance.Calls.getActive();
        if (active.length == 0) {
            return null;
        }

        return active[0];
    }

    /**
     * Clears suppression and forgets the recorded service without stopping it, so the posted check
     * is free to start a service again.
     */
    public void postShowOverlayMessage() {
        setDoNotShowOverlay(false);
        setServiceRunning(null);
        postShowOverlayMsg();
    }
}
