package cz.dorvezo.settings;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Row holder of the settings item lists.
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {
    /**
     * Also used as is for the buttons row, which keeps no view references.
     */
    public BaseViewHolder(@NonNull View itemView) {
        super(itemView);
    }
}
