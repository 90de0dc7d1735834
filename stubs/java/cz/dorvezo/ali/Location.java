// Stand-in for the softphone SDK's source-location helper, read from the Java stack trace.
package cz.dorvezo.ali;

import androidx.annotation.NonNull;

/**
 * A point in the call stack, for log messages that say where something happened.
 */
public class Location {
    private final StackTraceElement[] mStack;

    public Location() {
        // [0] is this constructor.
        mStack = new Throwable().getStackTrace();
    }

    /**
     * Returns the frame one up from the constructor, i.e. the code that wrote
     * {@code new Location()}, as "Class.method(File:line)"; "unknown" without a stack trace.
     */
    @NonNull
    public String up() {
        return mStack.length > 1 ? mStack[1].toString() : "unknown";
    }
}
