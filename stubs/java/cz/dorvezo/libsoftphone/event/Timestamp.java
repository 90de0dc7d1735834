// Stand-in for the softphone SDK's timestamp: a wall-clock instant with microsecond precision.
package cz.dorvezo.libsoftphone.event;

import androidx.annotation.NonNull;

/**
 * A wall-clock instant in microseconds since the Unix epoch.
 */
public final class Timestamp implements Comparable<Timestamp> {
    private final long mMicroseconds;

    private Timestamp(long microseconds) {
        mMicroseconds = microseconds;
    }

    @NonNull
    public static Timestamp fromMicroseconds(long microseconds) {
        return new Timestamp(microseconds);
    }

    @NonNull
    public static Timestamp fromMilliseconds(long milliseconds) {
        return new Timestamp(milliseconds * 1000);
    }

    /** The current time. */
    @NonNull
    public static Timestamp now() {
        return fromMilliseconds(System.currentTimeMillis());
    }

    public long toMicroseconds() {
        return mMicroseconds;
    }

    public long toMilliseconds() {
        return mMicroseconds / 1000;
    }

    @Override
    public int compareTo(@NonNull Timestamp other) {
        return Long.compare(mMicroseconds, other.mMicroseconds);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Timestamp && ((Timestamp) o).mMicroseconds == mMicroseconds;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mMicroseconds);
    }

    @NonNull
    @Override
    public String toString() {
        return mMicroseconds + "us";
    }
}
