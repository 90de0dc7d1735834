// Stand-in for the softphone SDK's change report: which event streams were added, changed or removed.
package cz.dorvezo.libsoftphone.event.history;

import androidx.annotation.NonNull;

/**
 * Keys of event streams that changed in one update.
 */
public class ChangedStreams {
    @NonNull public final String[] streamKeys;

    public ChangedStreams(@NonNull String... streamKeys) {
        this.streamKeys = streamKeys;
    }
}
