// Stand-in for the softphone SDK's runtime permission helper: checks with the platform and asks the user through
// the library's observer.
package cz.dorvezo.libsoftphone.permission;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.support.lifecycle.LifecycleTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A set of Android runtime permissions requested together.
 */
public class Permission {
    private static final Log LOG = new Log(Permission.class);

    private final String[] mPermissions;

    private Permission(@NonNull String[] permissions) {
        mPermissions = permissions;
    }

    @NonNull
    public static Permission fromStrings(@NonNull String... permissions) {
        return new Permission(permissions.clone());
    }

    /**
     * @return the permissions the application's manifest requests
     */
    @NonNull
    public static List<String> getManifestPermissions() {
        Context context = AndroidUtil.getApplicationContext();
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null)
                return new ArrayList<>(Arrays.asList(info.requestedPermissions));
        } catch (PackageManager.NameNotFoundException e) {
            LOG.error("Own package not found: %s", e);
        }
        return new ArrayList<>();
    }

    @NonNull
    public String[] getPermissionStrings() {
        return mPermissions.clone();
    }

    /**
     * Reports each permission to the callback: granted ones at once, the others after the user answers.
     */
    public void request(@NonNull OnResult onResult) {
        Context context = AndroidUtil.getApplicationContext();
        for (String permission : mPermissions) {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                onResult.onPermission(permission, Status.Granted);
                continue;
            }
            PermissionCallback callback = new PermissionCallback(permission, onResult);
            if (Instance.getObserver() != null)
                Instance.getObserver().onPermissionRequested(permission, callback);
            else
                LifecycleTracker.getInstance().requestPermission(permission, callback);
        }
    }

    /**
     * Receives the answer for each permission requested.
     */
    public interface OnResult {
        void onPermission(@NonNull String permission, @NonNull Status status);
    }

    public enum Status {
        Granted,
        Denied,
        /**
         * Denied with "don't ask again": the system no longer shows the request.
         */
        DeniedPermanently;

        public boolean isGranted() {
            return this == Granted;
        }
    }
}
