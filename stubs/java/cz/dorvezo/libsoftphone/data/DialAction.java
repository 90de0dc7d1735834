// Stand-in for the softphone SDK's dial action: one thing that can be done with a number.
package cz.dorvezo.libsoftphone.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * One action on a number: a call, a video call, a call through the account's call-through service, a message, or a
 * stored custom action (a number rewriting kept in the dial action storage, referred to by its index).
 */
public final class DialAction {

    /** Kinds of dial action. */
    public enum Type {
        Call,
        VideoCall,
        /** A call through the account's call-through service, which gives the number to dial over GSM. */
        CallThrough,
        Message,
        Custom,
    }

    private static final String CUSTOM_PREFIX = "custom:";

    @NonNull public final Type type;
    /** Index of the stored custom action for {@link Type#Custom}, -1 for the others. */
    public final int customIndex;

    public DialAction(@NonNull Type type) {
        if (type == Type.Custom) {
            throw new IllegalArgumentException("A custom dial action needs its index");
        }
        this.type = type;
        this.customIndex = -1;
    }

    /** A stored custom action. */
    public DialAction(int customIndex) {
        if (customIndex < 0) {
            throw new IllegalArgumentException("Negative custom dial action index " + customIndex);
        }
        this.type = Type.Custom;
        this.customIndex = customIndex;
    }

    /**
     * Reads the form {@link #toString()} writes: a type name ("Call", "VideoCall", "CallThrough", "Message") or
     * "custom:&lt;index&gt;". Null for anything else.
     */
    @Nullable
    public static DialAction fromString(@Nullable String text) {
        if (text == null) return null;
        text = text.trim();
        try {
            if (text.startsWith(CUSTOM_PREFIX)) {
                return new DialAction(Integer.parseInt(text.substring(CUSTOM_PREFIX.length())));
            }
            return new DialAction(Type.valueOf(text));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @NonNull
    @Override
    public String toString() {
        return type == Type.Custom ? CUSTOM_PREFIX + customIndex : type.name();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DialAction && ((DialAction) o).type == type && ((DialAction) o).customIndex == customIndex;
    }

    @Override
    public int hashCode() {
        return type.hashCode() * 31 + customIndex;
    }
}
