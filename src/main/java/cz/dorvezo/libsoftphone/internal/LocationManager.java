/*
 * Feeds high-accuracy fused location updates, requested at 1000 ms intervals, to the native
 * onLocation. It calls the native onLocationUnknown whenever 15 s pass without a result. start()
 * creates the client once and returns false when fine-location permission or location services are
 * off. stop() removes the updates and the pending timeout, and while the client exists the timeout
 * re-arms itself, so a silence is reported again every 15 s.
 */
package cz.dorvezo.libsoftphone.internal;

import android.Manifest;
import android.annotation.SuppressLint;
import android.location.Location;

import androidx.annotation.NonNull;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

public class LocationManager extends LocationCallback {
    private static final Log LOG = new Log(LocationManager.class);

    /**
     * The timeout is 15 × 1000 ms, which is 15 seconds.
     */
    private static final int LOCATION_TIMEOUT = 15*1000;
    private FusedLocationProviderClient mClient;
    private Runnable mLocationTimeoutCallback;

    public LocationManager() {

        mLocationTimeoutCallback = () -> {
            LOG.info("Location update timeout ran out.");
            onLocationUnknown();
            // After stop() clears mClient, the callback stops re-posting itself, which ends the
            // cycle.
            if(isInitialized()) {
                postLocationTimeoutCallback();
            }
        };
    }

    @SuppressLint("MissingPermission")
    public boolean start() {
        if(!AndroidUtil.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION) || !AndroidUtil.isLocationEnabled()) {
            return false;
        }

        // A second start() while updates are running changes nothing but still returns true.
        if(!isInitialized()) {
            mClient = LocationServices.getFusedLocationProviderClient(AndroidUtil.getContext());
            LocationRequest request = LocationRequest.create();
            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            request.setInterval(1000);
            mClient.requestLocationUpdates(request, this, null);
            postLocationTimeoutCallback();
        }
        return true;
    }

    public void stop() {
        if(mClient != null) {
            mClient.removeLocationUpdates(this);
        }
        // Clearing mClient lets a later start() create a new client and request updates again.
        mClient = null;
        AndroidUtil.handler.removeCallbacks(mLocationTimeoutCallback);
    }

    @Override
    public void onLocationResult(@NonNull LocationResult locationResult) {
        // Each result restarts the timeout, so a later silence reports an unknown location again.
        postLocationTimeoutCallback();
        Location location = locationResult.getLastLocation();
        // A result that has no last location counts as an unknown location.
        if(location == null) {
            onLocationUnknown();
        } else {
            onLocation(location.getLatitude(), location.getLongitude(), location.getAccuracy());
        }
    }

    private void postLocationTimeoutCallback() {
        // Removing the callback first keeps at most one timeout pending, so each call restarts the
        // full 15 s wait.
        AndroidUtil.handler.removeCallbacks(mLocationTimeoutCallback);
        AndroidUtil.handler.postDelayed(mLocationTimeoutCallback, LOCATION_TIMEOUT);
    }

    private boolean isInitialized() {
        return mClient != null;
    }

    private native void onLocation(double latitude, double longitude, double accuracy);

    private native void onLocationUnknown();

}
