package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.util.Units;

/**
 * Small popup menu of icon and title rows, anchored under a button. Rows are appended to the
 * ViewGroup that the given layout inflates to.
 */
public class MenuPopup extends PopupWindow {
    /** Receives the id of the row the user picked; the popup is already dismissed. */
    public interface OnMenuItemClickListener {
        void onMenuItemClick(int id);
    }

    private static final int ROW_PADDING_DP = 12;

    private final Context mContext;
    private final ViewGroup mMenu;
    @Nullable private OnMenuItemClickListener mListener;

    public MenuPopup(@NonNull Context context, @LayoutRes int layout) {
        super(context);
        mContext = context;
        // The layout's root must be a ViewGroup, or the cast fails. With no parent, the root's own
        // layout params are ignored.
        mMenu = (ViewGroup) LayoutInflater.from(context).inflate(layout, null);
        setContentView(mMenu);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable so a touch outside or the back key closes it.
        setFocusable(true);
        setOutsideTouchable(true);
    }

    /**
     * Appends a row.
     */
    public void addMenu(int id, @Nullable String title, @Nullable Drawable icon) {
        TextView row = new TextView(mContext);
        // The row id is the value passed to the listener, so rows added with the same id report
        // the same id.
        row.setId(id);
        row.setText(title);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // The relative variant puts the icon on the start side, so it moves to the right in
        // right-to-left layouts.
        row.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
        int padding = Units.dp(ROW_PADDING_DP);
        row.setCompoundDrawablePadding(padding);
        row.setPadding(padding, padding, padding, padding);
        row.setOnClickListener(v -> {
            // The popup is dismissed before the listener runs, as OnMenuItemClickListener
            // promises.
            dismiss();
            if (mListener != null) {
                mListener.onMenuItemClick(id);
            }
        });
        mMenu.addView(row);
    }

    /**
     * Removes every row.
     */
    public void clearMenu() {
        mMenu.removeAllViews();
    }

    public void setOnMenuItemClickListener(@Nullable OnMenuItemClickListener listener) {
        mListener = listener;
    }

    /**
     * Shows the rows under the anchor; without rows there is nothing to pick, so nothing is shown.
     */
    public void show(@NonNull View anchor) {
        if (mMenu.getChildCount() == 0) {
            return;
        }
        showAsDropDown(anchor);
    }
}
