// Stand-in for the softphone SDK's dial action set: the actions a gesture on a number offers.
package cz.dorvezo.libsoftphone.data;

import androidx.annotation.NonNull;

/**
 * The dial actions a gesture offers: one action is done at once, several are offered to choose
 * from.
 */
public final class DialActionSet {

    @NonNull private final DialAction[] mActions;

    private DialActionSet(@NonNull DialAction... actions) {
        mActions = actions;
    }

    /** The actions, in the order they are offered. */
    @NonNull
    public DialAction[] getActions() {
        return mActions.clone();
    }

    /** Just the given action. */
    @NonNull
    public static DialActionSet dialActionSetForDialAction(@NonNull DialAction action) {
        return new DialActionSet(action);
    }

    /** A tap calls. */
    @NonNull
    public static DialActionSet dialActionSetForSingleTap() {
        return new DialActionSet(new DialAction(DialAction.Type.Call));
    }

    /** A double tap places a video call. */
    @NonNull
    public static DialActionSet dialActionSetForDoubleTap() {
        return new DialActionSet(new DialAction(DialAction.Type.VideoCall));
    }

    /** A long press offers every built-in action. */
    @NonNull
    public static DialActionSet dialActionSetForLongPress() {
        return new DialActionSet(new DialAction(DialAction.Type.Call),
                new DialAction(DialAction.Type.VideoCall), new DialAction(DialAction.Type.Message));
    }
}
