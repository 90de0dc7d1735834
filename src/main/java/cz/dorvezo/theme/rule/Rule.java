package cz.dorvezo.theme.rule;

import androidx.annotation.NonNull;

/**
 * A theme value to apply to a view, named by its theme key ("@name").
 */
public abstract class Rule {
    /**
     * Kept as given, "@" included; Theme strips the prefix on lookup.
     */
    private final String mKey;

    protected Rule(@NonNull String key) {
        mKey = key;
    }

    /**
     * @return theme key of the value
     */
    @NonNull
    public String getKey() {
        return mKey;
    }
}
