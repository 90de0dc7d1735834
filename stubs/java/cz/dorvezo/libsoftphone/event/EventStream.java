// Stand-in for the softphone SDK's event stream: one conversation of the event history, kept in memory.
package cz.dorvezo.libsoftphone.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.libsoftphone.support.Listeners;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A conversation: its parties, attributes (e.g. "name", "description", "notify") and how far the
 * user has read it.
 */
public class EventStream {
    /** Unique key of the stream. */
    @NonNull public final String key;

    private final List<StreamParty> mParties = new ArrayList<>();
    private final Map<String, String> mAttributes = new HashMap<>();
    @Nullable private String mAvatarPath;
    @NonNull private Timestamp mLastSeen = Timestamp.fromMicroseconds(0);

    public EventStream(@NonNull String key) {
        this.key = key;
    }

    /** The stored stream with this key, or null. */
    @Nullable
    public static EventStream load(@Nullable String key) {
        if (key == null) return null;
        for (EventStream stream : Instance.Events.fetch(new StreamQuery()).streams) {
            if (stream.key.equals(key)) return stream;
        }
        return null;
    }

    /** A stream attribute; null when unset. */
    @Nullable
    public String getAttribute(@NonNull String name) {
        return mAttributes.get(name);
    }

    public void setAttribute(@NonNull String name, @Nullable String value) {
        if (value == null) mAttributes.remove(name); else mAttributes.put(name, value);
    }

    /** Path of the group picture file, or null. */
    @Nullable
    public String getAvatarPath() {
        return mAvatarPath;
    }

    public void setAvatarPath(@Nullable String path) {
        mAvatarPath = path;
    }

    /** Time of the newest event the user has seen; the epoch when none. */
    @NonNull
    public Timestamp getLastSeenTimestamp() {
        return mLastSeen;
    }

    /** Moves the read mark; it never moves back. A move is reported as a change of the history. */
    public void setLastSeenTimestamp(@NonNull Timestamp timestamp) {
        if (timestamp.compareTo(mLastSeen) <= 0) return;
        mLastSeen = timestamp;
        Listeners observer = Instance.getObserver();
        if (observer != null) {
            observer.dispatch(Listeners.OnEventsChanged.class,
                    l -> l.onEventsChanged(new ChangedEvents(), new ChangedStreams()));
        }
    }

    public int getStreamPartyCount() {
        return mParties.size();
    }

    /** The party at index; throws IndexOutOfBoundsException outside 0..count-1. */
    @NonNull
    public StreamParty getStreamParty(int index) {
        return mParties.get(index);
    }

    public void addStreamParty(@NonNull StreamParty party) {
        mParties.add(party);
    }

    /** Removes and returns the party at index. */
    @NonNull
    public StreamParty removeStreamParty(int index) {
        return mParties.remove(index);
    }
}
