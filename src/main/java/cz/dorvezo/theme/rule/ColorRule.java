package cz.dorvezo.theme.rule;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.theme.Theme;

/**
 * Foreground (text and icon) colour of a view.
 */
public class ColorRule extends Rule {
    public ColorRule(@NonNull String key) {
        super(key);
    }

    /**
     * @return the colour, or null when the theme has none
     */
    @Nullable
    @ColorInt
    public Integer get() {
        // Looked up on every call, so the next value already reflects a reload() of the theme.
        return Theme.getColor(getKey());
    }
}
