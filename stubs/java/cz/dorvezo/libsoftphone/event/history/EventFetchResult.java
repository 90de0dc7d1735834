// Stand-in for the softphone SDK's history fetch result: the events or streams a query found.
package cz.dorvezo.libsoftphone.event.history;

import androidx.annotation.NonNull;

import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventStream;

/**
 * What a history fetch found: events for an event query (newest first), streams for a stream
 * query; the other array is empty.
 */
public class EventFetchResult {
    @NonNull public final Event[] events;
    @NonNull public final EventStream[] streams;

    public EventFetchResult(@NonNull Event[] events, @NonNull EventStream[] streams) {
        this.events = events;
        this.streams = streams;
    }
}
