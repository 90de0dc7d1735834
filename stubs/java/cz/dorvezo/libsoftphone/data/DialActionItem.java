// Stand-in for the softphone SDK's custom dial action: a named number rewriting kept in mergeable storage.
package cz.dorvezo.libsoftphone.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;
import cz.dorvezo.libsoftphone.mergeable.MergeableXml;

/**
 * A user-defined dial action: a display name plus number rewriting rules applied before dialling.
 */
public class DialActionItem extends MergeableXml {
    private static final String KEY_DISPLAY_NAME = "displayName";
    private static final String KEY_REWRITING = "rewriting";

    public DialActionItem(@Nullable MergeableNodeAttributes attrs) {
        setAttributes(attrs);
    }

    @Override
    @NonNull
    public DialActionItem clone() {
        return copyTo(new DialActionItem(null));
    }

    /** The name shown for the action; empty until one is set. */
    @NonNull
    public CharSequence getDisplayName() {
        String name = getString(KEY_DISPLAY_NAME);
        return name == null ? "" : name;
    }

    /** The rewriting rules as XML text, or null when none are set. */
    @Nullable
    public String getRewritingXml() {
        return getString(KEY_REWRITING);
    }

    /**
     * Merges the rewriting rules; they are stored as their text form, the XML the rules editor
     * reads back.
     */
    public void mergeValue(@NonNull Object rewritingRules, @NonNull MergeableNodeAttributes attrs) {
        mergeValue(KEY_REWRITING, rewritingRules.toString(), attrs);
    }
}
