package cz.dorvezo.settings;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Told when the user grabs a row's drag handle, so the host can start dragging it.
 */
public interface OnDragStartListener {
    /**
     * Called on the first touch of the handle, with that row's holder; the listener starts the
     * drag itself.
     */
    void onDragStarted(RecyclerView.ViewHolder holder);
}
