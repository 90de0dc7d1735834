package cz.dorvezo.theme.rule;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.theme.Theme;

/**
 * Background of a view.
 */
public class BackgroundRule extends Rule {
    public BackgroundRule(@NonNull String key) {
        super(key);
    }

    /**
     * @return the background, or null when the theme has none
     */
    @Nullable
    public Drawable get() {
        // Looked up on every call, so the next value already reflects a reload() of the theme.
        return Theme.getDrawable(getKey());
    }
}
