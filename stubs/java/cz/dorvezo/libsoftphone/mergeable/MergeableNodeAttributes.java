// Stand-in for the softphone SDK's mergeable node attributes: who changed a value of mergeable storage.
package cz.dorvezo.libsoftphone.mergeable;

import androidx.annotation.NonNull;

/**
 * The origin of a change to a {@link MergeableXml} value. A value the user set in the app
 * (GUI origin) outlives later provisioning of the same item.
 */
public final class MergeableNodeAttributes {
    public static final String ORIGIN_GUI = "gui";
    public static final String ORIGIN_PROVISIONING = "provisioning";

    @NonNull public final String origin;

    public MergeableNodeAttributes(@NonNull String origin) {
        this.origin = origin;
    }

    /** A change the user made in the app. */
    @NonNull
    public static MergeableNodeAttributes gui() {
        return new MergeableNodeAttributes(ORIGIN_GUI);
    }

    public boolean isGui() {
        return ORIGIN_GUI.equals(origin);
    }
}
