// Stand-in for the softphone SDK's observer hub: keeps registered objects and hands each library callback to
// those implementing the matching On* interface, on the main thread.
package cz.dorvezo.libsoftphone.support;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.PeerAddress;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.PushTestScheduleResult;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.libsoftphone.permission.PermissionCallback;
import cz.dorvezo.libsoftphone.support.lifecycle.LifecycleTracker;

import java.security.cert.X509Certificate;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The library's observer. Objects registered here receive each library callback whose On* interface they implement.
 * The application subclasses this to answer the library's questions (ringtone, permission requests).
 */
public class Listeners {
    private static final Log LOG = new Log(Listeners.class);
    private static final Handler sMain = new Handler(Looper.getMainLooper());

    // Held strongly: some observers (e.g. a waiting SafetyNet check) are referenced by nothing else.
    private final CopyOnWriteArrayList<Object> mObservers = new CopyOnWriteArrayList<>();

    /**
     * Adds an observer; registering the same object twice has no effect.
     */
    public void register(@NonNull Object observer) {
        mObservers.addIfAbsent(observer);
    }

    public void unregister(@NonNull Object observer) {
        mObservers.remove(observer);
    }

    /**
     * Asked for the ringtone of an incoming call.
     *
     * @return the ringtone to play, or null for the library's default
     */
    @Nullable
    public Object getRingtone(@NonNull CallEvent call) {
        return null;
    }

    /**
     * Called when the library needs a runtime permission. The default asks the user from the resumed activity and
     * answers the callback when the activity comes back; with no activity the permission is denied.
     */
    @MainThread
    public void onPermissionRequested(@NonNull String permission, @NonNull PermissionCallback callback) {
        LifecycleTracker.getInstance().requestPermission(permission, callback);
    }

    /**
     * Hands the callback to every registered observer of the given type, on the main thread.
     */
    public <T> void dispatch(@NonNull Class<T> type, @NonNull Callback<T> callback) {
        Runnable dispatch = () -> {
            for (Object observer : mObservers) {
                if (type.isInstance(observer)) {
                    try {
                        callback.call(type.cast(observer));
                    } catch (RuntimeException e) {
                        LOG.error("Observer %s failed: %s", observer, e);
                    }
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper())
            dispatch.run();
        else
            sMain.post(dispatch);
    }

    /**
     * One delivery of a callback to an observer.
     */
    public interface Callback<T> {
        void call(@NonNull T observer);
    }

    public interface OnAudioRouteChanged {
        /**
         * Call audio moved to another route (speaker, earpiece, headset, Bluetooth).
         */
        void onAudioRouteChanged(@NonNull AudioRoute route);
    }

    public interface OnCallRepositoryChanged {
        /**
         * Calls were added to or removed from the repository, or moved between conferences.
         */
        void onCallRepositoryChanged();
    }

    public interface OnCallStateChanged {
        void onCallStateChanged(@NonNull CallEvent event, @NonNull Call.State state);
    }

    public interface OnCallThroughResult {
        /**
         * @return true when the call to the destination was placed over GSM
         */
        boolean onCallThroughResult(@NonNull CallEvent event, @NonNull PeerAddress destination);
    }

    public interface OnCertificateVerification {
        void onCertificateVerificationFailed(@NonNull String host, @NonNull X509Certificate[] chain,
                                             @NonNull String authType);
    }

    public interface OnContactsChanged {
        void onContactsChanged(@NonNull ContactSource source);
    }

    public interface OnEventsChanged {
        void onEventsChanged(@NonNull ChangedEvents events, @NonNull ChangedStreams streams);
    }

    public interface OnMediaStatusChanged {
        void onMediaStatusChanged(@NonNull CallEvent event);
    }

    public interface OnNetworkChangeDetected {
        void onNetworkChangeDetected(@NonNull Network network);
    }

    public interface OnNewCall {
        void onNewCall(@NonNull CallEvent event);
    }

    public interface OnNewMessage {
        void onNewMessage(@NonNull MessageEvent event);
    }

    public interface OnPushTestArrived {
        void onPushTestArrived(@Nullable String accountId);
    }

    public interface OnPushTestScheduled {
        void onPushTestScheduled(@Nullable String accountId, @NonNull PushTestScheduleResult result);
    }

    public interface OnRegistrationStateChanged {
        void onRegistrationStateChanged(@Nullable String accountId, @NonNull RegistrationState state);
    }

    public interface OnVoicemail {
        void onVoicemail(@Nullable String accountId, @Nullable Voicemail.Record record);
    }
}
