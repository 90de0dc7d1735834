package cz.dorvezo.theme.rule;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.theme.Theme;

/**
 * Colour of the text cursor of an edit field.
 */
public class CursorRule extends Rule {
    public CursorRule(@NonNull String key) {
        super(key);
    }

    /**
     * @return the colour, or null when the theme has none
     */
    @Nullable
    @ColorInt
    public Integer get() {
        // Reads the colors section like ColorRule, on every call, so a reload() shows at once.
        return Theme.getColor(getKey());
    }
}
