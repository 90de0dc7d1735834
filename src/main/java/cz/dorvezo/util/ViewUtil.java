package cz.dorvezo.util;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Application;

/**
 * Applies the application's font and layout direction to views the theme does not reach.
 */
public class ViewUtil {

    /**
     * Layout-direction and menu helpers.
     */
    public static final Api API = new Api();

    public static class Api {
        /**
         * Whether the application is laid out right to left.
         */
        public boolean isRtl() {
            // Reads the configuration of the resources, not of a view, so it works before any view
            // is attached.
            return AndroidUtil.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        }

        /**
         * Whether the given view is laid out right to left.
         */
        public boolean isRtl(@NonNull View view) {
            return view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        }

        /**
         * Sets every item title, also in sub-menus, in the application's font: the regular face in
         * popup menus, the medium face on the toolbar.
         */
        public void applyFontToMenu(@NonNull Menu menu, boolean popup) {
            // The face is chosen once at the top, so sub-menus take the same face as the menu they
            // hang from.
            Typeface typeface = popup ? Application.instance().getDefaultFont() : Application.instance().getMediumFont();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (!TextUtils.isEmpty(item.getTitle())) {
                    // Copying the title as a plain String drops earlier spans, so applying this
                    // twice leaves one font span, not two.
                    SpannableString title = new SpannableString(item.getTitle().toString());
                    title.setSpan(new Util.FontSpan(typeface), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    item.setTitle(title);
                }
                if (item.hasSubMenu()) {
                    // Recurses into every level of nested sub-menus.
                    applyFontToMenu(item.getSubMenu(), popup);
                }
            }
        }
    }

    public static void applyFontToSnackbar(@NonNull Snackbar snackbar) {
        applyFont(snackbar.getView(), Application.instance().getDefaultFont());
    }

    /**
     * Sets the application's font on the dialog's texts and buttons once it is shown, when they
     * exist.
     */
    public static void setDialogShowListener(@NonNull AlertDialog dialog) {
        // The message and buttons exist only once the dialog is shown, hence the show listener. It
        // replaces any show listener set before.
        dialog.setOnShowListener(d -> {
            Typeface typeface = Application.instance().getDefaultFont();
            View message = dialog.findViewById(android.R.id.message);
            if (message != null) {
                applyFont(message, typeface);
            }
            // A dialog without one of these buttons returns null for it, which is skipped.
            for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
                TextView button = dialog.getButton(which);
                if (button != null) {
                    button.setTypeface(typeface);
                }
            }
        });
    }

    /**
     * Walks the whole tree. Only TextViews, buttons among them, change; other leaf views are left
     * as they are.
     */
    private static void applyFont(@NonNull View view, Typeface typeface) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyFont(group.getChildAt(i), typeface);
            }
        }
    }
}
