package cz.dorvezo.theme;

import androidx.annotation.NonNull;

import cz.dorvezo.theme.rule.Rule;

/**
 * Implemented by views that apply theme rules themselves.
 */
public interface OnThemeListener {
    /**
     * @return true when the view took care of the rule, so it must not be applied the default way
     */
    boolean onTheme(@NonNull Rule rule);
}
