package cz.dorvezo.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;

/**
 * Finds the system screen that exempts this application from battery optimization.
 */
public class BatteryOptimizationUtil {

    /**
     * Returns the direct exemption request when the application may ask for it and the system
     * offers it; otherwise the battery optimization list, where the user exempts it by hand.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @NonNull
    public static Intent getIgnoreBatteryOptimizationIntent() {
        Context context = AndroidUtil.getApplicationContext();
        PackageManager pm = context.getPackageManager();
        // The package URI names this application as the one to exempt.
        Intent request = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.fromParts("package", context.getPackageName(), null));
        // The direct request is offered only when this package holds the request permission.
        boolean mayRequest = pm.checkPermission(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        // resolveActivity gives null when no activity handles the request; the settings list is
        // then the fallback.
        if (mayRequest && request.resolveActivity(pm) != null) {
            return request;
        }
        return new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
    }
}
