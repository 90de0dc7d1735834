// Stand-in for the softphone SDK's permission answer callback.
package cz.dorvezo.libsoftphone.permission;

import androidx.annotation.NonNull;

/**
 * Carries the user's answer to one permission request back to whoever asked.
 */
public class PermissionCallback {
    private final String mPermission;
    private final Permission.OnResult mOnResult;

    PermissionCallback(@NonNull String permission, @NonNull Permission.OnResult onResult) {
        mPermission = permission;
        mOnResult = onResult;
    }

    /**
     * Delivers the answer.
     */
    public void onResult(@NonNull Permission.Status status) {
        mOnResult.onPermission(mPermission, status);
    }
}
