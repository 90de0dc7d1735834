// Stand-in for the softphone SDK's call event: the history record of one call, kept in memory.
package cz.dorvezo.libsoftphone.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * History record of one call. Its live state is a {@link cz.dorvezo.libsoftphone.data.Call},
 * which stamps the established and end times here.
 */
public class CallEvent extends Event {
    @Nullable private Timestamp mTimeEstablished;
    @Nullable private Timestamp mTimeEnded;

    public CallEvent(int direction) {
        super(direction);
    }

    /** The first remote user, or null when there is none. */
    @Nullable
    public RemoteUser getRemoteUser() {
        return getRemoteUserCount() == 0 ? null : getRemoteUser(0);
    }

    /** When the call was answered; null if it never was. */
    @Nullable
    public Timestamp getTimeEstablished() {
        return mTimeEstablished;
    }

    public void setTimeEstablished(@Nullable Timestamp time) {
        mTimeEstablished = time;
    }

    public void setTimeEnded(@Nullable Timestamp time) {
        mTimeEnded = time;
    }

    /** Talk time in whole seconds: 0 for an unanswered call, up to now for a running one. */
    public long getDuration() {
        if (mTimeEstablished == null) return 0;
        Timestamp end = mTimeEnded != null ? mTimeEnded : Timestamp.now();
        return Math.max(0, (end.toMicroseconds() - mTimeEstablished.toMicroseconds()) / 1_000_000);
    }
}
