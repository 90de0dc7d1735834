package cz.dorvezo.softphone.app;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.Event;

/**
 * Shows, updates or removes the notification of a call or message event.
 */
public interface NotificationListener {
    /**
     * @param state the call's new state; null for a message
     */
    void doNotification(@NonNull Event event, @Nullable Call.State state);
}
