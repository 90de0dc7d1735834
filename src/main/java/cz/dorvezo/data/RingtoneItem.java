package cz.dorvezo.data;

import androidx.annotation.NonNull;

/**
 * A ringtone or message tone choice.
 */
public class RingtoneItem {
    /**
     * Held as Object because it is either a Uri or a String tone name; callers need to check
     * which.
     */
    private final Object mResource;

    /**
     * @param resource an android.net.Uri of a tone, or the name of a bundled tone, "default" or
     *                 "silent"
     */
    public RingtoneItem(@NonNull Object resource) {
        mResource = resource;
    }

    /**
     * Returns the Uri or tone name given at construction.
     */
    @NonNull
    public Object getResource() {
        return mResource;
    }
}
