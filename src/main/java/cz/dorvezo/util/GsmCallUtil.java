package cz.dorvezo.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.telecom.TelecomManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

/**
 * Calls over the cellular network through the system dialer.
 */
public class GsmCallUtil {
    private static final Log LOG = new Log(GsmCallUtil.class);

    /**
     * Whether the device can place cellular calls.
     */
    public static boolean checkSystemFeature() {
        return AndroidUtil.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * Calls the number with the system dialer. Without the call permission the dialer only opens
     * with the number filled in.
     */
    public static void dialGsm(@NonNull String number) {
        Context context = AndroidUtil.getContext();
        // ACTION_CALL needs CALL_PHONE; without the permission, starting it would throw a
        // SecurityException, so the dialer is only opened.
        boolean canCall = AndroidUtil.checkPermission(Manifest.permission.CALL_PHONE);
        // NEW_TASK lets the call start from a context that is not an activity.
        Intent intent = new Intent(canCall ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri.fromParts("tel", number, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The system dialer is named so that this application does not catch its own call.
        ApplicationInfo dialer = getDefaultSystemDialerApplicationInfo(number);
        // With no dialer found, the intent stays open to whatever activity the system picks.
        if (dialer != null) {
            intent.setPackage(dialer.packageName);
        }
        // RuntimeException covers both a missing activity and a refused permission; both are
        // logged rather than thrown.
        try {
            context.startActivity(intent);
        } catch (RuntimeException e) {
            LOG.error("Cannot dial %s: %s", number, e);
        }
    }

    /**
     * Returns the application that dials numbers by default, or null when there is none.
     */
    @Nullable
    public static ApplicationInfo getDefaultSystemDialerApplicationInfo(@Nullable String number) {
        PackageManager pm = AndroidUtil.getContext().getPackageManager();
        String packageName = null;
        // getDefaultDialerPackage exists only from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            TelecomManager telecom = (TelecomManager) AndroidUtil.getSystemService(Context.TELECOM_SERVICE);
            packageName = telecom == null ? null : telecom.getDefaultDialerPackage();
        }
        if (TextUtils.isEmpty(packageName)) {
            // A null number becomes an empty tel URI; it serves only to find which application
            // handles dialing.
            Intent dial = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number == null ? "" : number, null));
            ResolveInfo info = pm.resolveActivity(dial, PackageManager.MATCH_DEFAULT_ONLY);
            // When the dial action resolves to this application itself, null is returned so the
            // call is never aimed back at it.
            if (info == null || info.activityInfo == null || AndroidUtil.getApplicationId().equals(info.activityInfo.packageName)) {
                return null;
            }
            packageName = info.activityInfo.packageName;
        }
        try {
            // A package that cannot be found, e.g. one uninstalled meanwhile, gives null.
            return pm.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
