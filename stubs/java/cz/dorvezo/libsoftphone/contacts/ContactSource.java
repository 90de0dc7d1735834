// Stand-in for the softphone SDK's contact source type: the books contacts can come from.
package cz.dorvezo.libsoftphone.contacts;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;

/**
 * A book of contacts. {@link #value} is the stable number stored in settings and in the
 * "source" field of indexed contacts.
 */
public enum ContactSource {
    ADDRESS_BOOK(0, "Address book"),
    DAV(1, "CardDAV"),
    WEB_SERVICE(2, "Web service"),
    OFFICE365(3, "Office 365"),
    GOOGLE(4, "Google"),
    MOCKUP(5, "Demo contacts");

    public final int value;
    @NonNull private final String mLabel;

    ContactSource(int value, @NonNull String label) {
        this.value = value;
        mLabel = label;
    }

    /** The name shown in source pickers. */
    @NonNull
    public CharSequence getLabel() {
        return mLabel;
    }

    /**
     * The source a stored setting names: a ContactSource, its {@link #value} as a number or text,
     * or its constant name. Null when nothing matches.
     */
    @Nullable
    public static ContactSource from(@Nullable Object stored) {
        if (stored instanceof ContactSource) return (ContactSource) stored;
        if (stored instanceof Json) stored = ((Json) stored).asString();
        if (stored == null) return null;
        String text = stored.toString().trim();
        for (ContactSource source : values()) {
            if (source.name().equals(text) || String.valueOf(source.value).equals(text)) return source;
        }
        return null;
    }
}
