// Stands in for Google Play services' fused location provider, a device service that is absent here: updates come
// from the platform's LocationManager (its GPS provider) instead.
package cz.dorvezo.natives;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import cz.dorvezo.ali.AndroidUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands each platform location update to the callback as a one-fix result.
 */
@Implements(FusedLocationProviderClient.class)
public class ShadowFusedLocationProviderClient {
    private final Map<LocationCallback, LocationListener> mListeners = new HashMap<>();

    @Implementation
    @SuppressLint("MissingPermission")
    public Task<Void> requestLocationUpdates(@NonNull LocationRequest request, @NonNull LocationCallback callback,
            @Nullable Looper looper) {
        LocationListener listener = location ->
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        removeLocationUpdates(callback);
        mListeners.put(callback, listener);
        // Only the request's interval is used; its priority and smallest displacement are ignored
        // (0 metres), unlike the fused provider, which applies them.
        manager().requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0, listener,
                looper != null ? looper : Looper.myLooper());
        // This task is already complete, unlike Play services' task, which completes later.
        return Tasks.forResult(null);
    }

    @Implementation
    public Task<Void> removeLocationUpdates(@NonNull LocationCallback callback) {
        LocationListener listener = mListeners.remove(callback);
        if (listener != null)
            manager().removeUpdates(listener);
        return Tasks.forResult(null);
    }

    @NonNull
    private static LocationManager manager() {
        return (LocationManager) AndroidUtil.getSystemService(Context.LOCATION_SERVICE);
    }
}
