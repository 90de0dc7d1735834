/*
 * Java handle to native quick-dial storage, where items are looked up, merged, moved, deleted and
 * saved through native methods. Items are addressed either by id or by zero-based index. Change
 * listeners are kept on the Java side and are called only when onStorageChanged is invoked.
 */
package cz.dorvezo.softphone.quickdial;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Pointer;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;

import java.util.ArrayList;

public final class QuickDialStorage extends Pointer {

    private ArrayList<ChangeCallback> mChangeCallbacks = new ArrayList<>();

    public interface ChangeCallback {

        void onStorageChanged();
    }

    public QuickDialStorage() {
        construct();
    }

    private native void construct();

    /**
     * Return the QuickDial item with given ID.
     *
     * @return the item or null when there is no such item.
     */
    @Nullable
    public QuickDialItem getItem(@NonNull String id) {
        // getItemIndex gives -1 for an unknown id, which maps to null instead of reaching the
        // index-based getItem.
        int index = getItemIndex(id);

        if (index == -1) {
            return null;
        }
        return getItem(index);
    }

    public native boolean mergeItem(
            @NonNull QuickDialItem newItem,
            @NonNull MergeableNodeAttributes attrs);

    public native QuickDialItem deleteItem(@NonNull String id);

    public native void save();

    /**
     * @return total number of items stored
     */
    public native int getItemCount();

    /**
     * Moves the item stored at from to position to.
     */
    public native void moveItem(
            @IntRange(from = 0) int from,
            @IntRange(from = 0) int to);

    public native String getItemId(@IntRange(from = 0) int index);

    public native QuickDialItem getItem(@IntRange(from = 0) int index);

    public native int getItemIndex(@NonNull String id);

    public void onStorageChanged() {
        // Callbacks run in registration order on the calling thread.
        for (ChangeCallback callback : mChangeCallbacks) {
            callback.onStorageChanged();
        }
    }

    public void registerCallback(@NonNull ChangeCallback callback) {
        // No duplicate check, so a callback added twice is notified twice; unRegisterCallback
        // removes one occurrence per call.
        mChangeCallbacks.add(callback);
    }

    public void unRegisterCallback(@NonNull ChangeCallback callback) {
        mChangeCallbacks.remove(callback);
    }
}
