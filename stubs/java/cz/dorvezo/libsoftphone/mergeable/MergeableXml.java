// Stand-in for the softphone SDK's mergeable XML item: key-value nodes merged from the app and from provisioning.
package cz.dorvezo.libsoftphone.mergeable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * An item of mergeable storage: an id plus named string values, each remembering the origin of
 * its last change. Merging never lets a provisioning change overwrite a value the user set in
 * the app.
 */
public class MergeableXml {

    private static final class Node {
        final String value;
        final MergeableNodeAttributes attrs;

        Node(String value, MergeableNodeAttributes attrs) {
            this.value = value;
            this.attrs = attrs;
        }
    }

    private final LinkedHashMap<String, Node> mNodes = new LinkedHashMap<>();
    @NonNull private String mId = UUID.randomUUID().toString();
    @NonNull private MergeableNodeAttributes mAttributes = MergeableNodeAttributes.gui();

    /** A new item with a fresh random id and GUI origin. */
    public MergeableXml() {
    }

    /** Sets the origin that {@link #mergeValue(String, String)} uses; null means GUI. */
    public void setAttributes(@Nullable MergeableNodeAttributes attrs) {
        mAttributes = attrs != null ? attrs : MergeableNodeAttributes.gui();
    }

    @NonNull
    public String getId() {
        return mId;
    }

    public void setId(@NonNull String id) {
        mId = id;
    }

    /** The value stored under key, or null. */
    @Nullable
    public String getString(@NonNull String key) {
        Node node = mNodes.get(key);
        return node == null ? null : node.value;
    }

    /** Merges a value with the item's own origin (see {@link #setAttributes}). */
    public void mergeValue(@NonNull String key, @Nullable String value) {
        mergeValue(key, value, mAttributes);
    }

    /**
     * Stores value under key unless the present value was set in the app and this change comes
     * from elsewhere. A null value removes the key under the same rule.
     *
     * @return whether the value was taken
     */
    public boolean mergeValue(@NonNull String key, @Nullable String value, @NonNull MergeableNodeAttributes attrs) {
        Node old = mNodes.get(key);
        if (old != null && old.attrs.isGui() && !attrs.isGui()) {
            return false;
        }
        if (value == null) {
            mNodes.remove(key);
        } else {
            mNodes.put(key, new Node(value, attrs));
        }
        return true;
    }

    /** Copies id, origin and all values (with their origins) into target and returns it. */
    @NonNull
    public final <T extends MergeableXml> T copyTo(@NonNull T target) {
        MergeableXml copy = target;
        copy.mId = mId;
        copy.mAttributes = mAttributes;
        copy.mNodes.clear();
        copy.mNodes.putAll(mNodes);
        return target;
    }

    /** All values by key, in the order they were first set. */
    @NonNull
    public Map<String, String> toMap() {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        for (Map.Entry<String, Node> entry : mNodes.entrySet()) {
            values.put(entry.getKey(), entry.getValue().value);
        }
        return Collections.unmodifiableMap(values);
    }
}
