// Stands in for the native code of cz.dorvezo.libsoftphone.internal.LocationManager: no registrations carry a location here.
package cz.dorvezo.natives;

import cz.dorvezo.libsoftphone.internal.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Takes the location the library would send with its registrations: the last fix, or unknown.
 */
@Implements(LocationManager.class)
public class ShadowLocationManager {
    @Implementation
    protected void onLocation(double latitude, double longitude, double accuracy) {
    }

    @Implementation
    protected void onLocationUnknown() {
    }
}
