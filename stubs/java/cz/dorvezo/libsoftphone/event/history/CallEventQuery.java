// Stand-in for the softphone SDK's call history query: which call events a fetch returns.
package cz.dorvezo.libsoftphone.event.history;

import androidx.annotation.NonNull;

import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;

/**
 * Filter for call events; besides the {@link EventQuery} fields it can pick results.
 */
public class CallEventQuery extends EventQuery {
    /** Sum of Event.RESULT_ values to accept; 0 for all. */
    public int resultMask;

    public CallEventQuery() {
        eventType = CallEvent.class;
    }

    @Override
    public boolean matches(@NonNull Event event) {
        return super.matches(event) && (resultMask == 0 || (resultMask & event.getResult()) != 0);
    }
}
