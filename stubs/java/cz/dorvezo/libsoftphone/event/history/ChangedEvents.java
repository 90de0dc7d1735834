// Stand-in for the softphone SDK's change report: which history events were added, changed or removed.
package cz.dorvezo.libsoftphone.event.history;

import androidx.annotation.NonNull;

/**
 * Ids of history events that changed in one update.
 */
public class ChangedEvents {
    @NonNull public final long[] eventIds;

    public ChangedEvents(@NonNull long... eventIds) {
        this.eventIds = eventIds;
    }
}
