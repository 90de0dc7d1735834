/*
 * Base for wizard steps that each request one group of runtime permissions under a fixed request
 * code. A step is shown while any permission in its group that the manifest declares is still not
 * granted. Agreeing requests the whole group through the activity and returns false, or returns
 * true when nothing is missing. Subclasses pass the request code and the permission group through
 * the package-private constructor.
 */
package cz.dorvezo.wizard;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.permission.Permission;

import java.util.List;

public abstract class PermissionFragment extends WizardFragment  {
    /**
     * Request codes passed to requestPermissions; ClarificationDialog maps the same values back to
     * permission labels, and a code without a case there gets an empty name.
     */
    static final int REQUEST_CODE_PHONE_CALL_STATE = 1;
    static final int REQUEST_CODE_CONTACT_READ = 2;
    static final int REQUEST_CODE_RECORD_AUDIO = 3;

    private int mRequestCode;
    private Permission mPermissions;

    public int getRequestCode() {
        return mRequestCode;
    }

    public Permission getPermissions() {
        return mPermissions;
    }

    PermissionFragment(int requestCode, @NonNull Permission permissions) {
        mRequestCode = requestCode;
        mPermissions = permissions;
    }

    @Override
    public boolean wantsToBeShown() {
        // Shown while any of the permissions declared in the manifest is not granted yet

        final List<String> manifestPermissions = Permission.getManifestPermissions();
        for (String permission : mPermissions.getPermissionStrings()) {
            // Permissions not declared in the manifest are skipped because they cannot be granted
            // at runtime; a group with none declared gives false.
            if(
                manifestPermissions.contains(permission) &&
                ContextCompat.checkSelfPermission(AndroidUtil.getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED
            ) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected boolean onAgree() {
        // Checks again first, so a permission granted in the meantime lets the wizard move on
        // without a system prompt.
        if (!wantsToBeShown()) {
            return true;
        }

        // The request goes through the activity, so the activity's onRequestPermissionsResult
        // receives the result, not this fragment.
        ActivityCompat.requestPermissions(getActivity(), getPermissions().getPermissionStrings(), getRequestCode());

        return false;
    }
}
