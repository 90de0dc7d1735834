package cz.dorvezo.settings;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * Row that shows a tick, a title with a description under it and a handle that starts a drag.
 */
public class DraggableViewHolder extends BaseViewHolder {
    public final CheckBox checkView;
    public final TextView titleView;
    public final TextView descriptionView;
    public final ImageView handleView;

    /**
     * The views are passed in rather than looked up, since ItemAdapter builds its rows in code
     * without ids.
     */
    public DraggableViewHolder(@NonNull View itemView, CheckBox checkView, TextView titleView, TextView descriptionView, ImageView handleView) {
        super(itemView);
        this.checkView = checkView;
        this.titleView = titleView;
        this.descriptionView = descriptionView;
        this.handleView = handleView;
    }
}
