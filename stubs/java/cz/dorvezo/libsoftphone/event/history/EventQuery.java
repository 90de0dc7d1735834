// Stand-in for the softphone SDK's event query: which history events a fetch returns.
package cz.dorvezo.libsoftphone.event.history;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.Timestamp;

/**
 * Filter for history events; an unset field does not filter.
 */
public class EventQuery {
    /** Sum of Event.DIRECTION_ values to accept; 0 for all. */
    public int directionMask;
    /** Only events of this class (or a subclass); null for all. */
    @Nullable public Class<? extends Event> eventType;
    /** Only events of this stream; null for all. */
    @Nullable public String streamKey;
    /** Only events strictly after this time; null for all. */
    @Nullable public Timestamp newerThan;

    public boolean matches(@NonNull Event event) {
        return (directionMask == 0 || (directionMask & event.getDirection()) != 0)
                && (eventType == null || eventType.isInstance(event))
                && (streamKey == null || streamKey.equals(event.getStreamKey()))
                && (newerThan == null || event.getTimestamp().compareTo(newerThan) > 0);
    }
}
