// Stands in for the native code of cz.dorvezo.libsoftphone.internal.LocationManager: keeps the last location, which
// the library sends along with its registrations.
package cz.dorvezo.natives;

import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.internal.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.Locale;

/**
 * Takes the location the library would send with its registrations: the last fix, or unknown.
 */
@Implements(LocationManager.class)
public class ShadowLocationManager {
    private static String sLast;

    @Implementation
    protected void onLocation(double latitude, double longitude, double accuracy) {
        sLast = String.format(Locale.ROOT, "%.6f,%.6f;accuracy=%.0f", latitude, longitude, accuracy);
    }

    @Implementation
    protected void onLocationUnknown() {
        sLast = null;
    }

    /**
     * @return the last location reported, as "latitude,longitude;accuracy=metres", or null when unknown
     */
    @Nullable
    public static String getLast() {
        return sLast;
    }

    @Resetter
    public static void reset() {
        sLast = null;
    }
}
