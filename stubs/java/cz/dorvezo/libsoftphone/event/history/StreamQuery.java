// Stand-in for the softphone SDK's stream query: asks the event history for its streams.
package cz.dorvezo.libsoftphone.event.history;

import androidx.annotation.NonNull;

/**
 * Query for all event streams (conversations).
 */
public class StreamQuery {
    /** Key of the stream that holds the call history. */
    public static final String LEGACY_CALL_HISTORY_STREAM_KEY = "call-history";

    @NonNull
    public static String legacyCallHistoryStreamKey() {
        return LEGACY_CALL_HISTORY_STREAM_KEY;
    }
}
