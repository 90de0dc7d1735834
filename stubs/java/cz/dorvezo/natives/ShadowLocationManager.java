// Stands in for the native code of cz.dorvezo.libsoftphone.internal.LocationManager: keeps the last location reported.
package cz.dorvezo.natives;

import cz.dorvezo.libsoftphone.internal.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The location the library would send with its registrations: the last fix, or unknown.
 */
@Implements(LocationManager.class)
public class ShadowLocationManager {
    private boolean mKnown;
    private double mLatitude;
    private double mLongitude;
    private double mAccuracy;

    @Implementation
    protected void onLocation(double latitude, double longitude, double accuracy) {
        mKnown = true;
        mLatitude = latitude;
        mLongitude = longitude;
        mAccuracy = accuracy;
    }

    @Implementation
    protected void onLocationUnknown() {
        mKnown = false;
    }

    /** @return whether the last report was a location rather than "unknown" */
    public boolean isLocationKnown() {
        return mKnown;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    /** @return accuracy radius in metres */
    public double getAccuracy() {
        return mAccuracy;
    }
}
