package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

/**
 * Title bar of the softphone's screens.
 */
public class TopBar extends Toolbar {
    /** Told when the user asks to go back from the bar. */
    public interface OnBackClickListener {
        void onBackClicked();
    }

    public TopBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }
}
