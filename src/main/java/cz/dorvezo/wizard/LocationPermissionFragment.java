/*
 * Wizard step that requests location permission when a location policy calls for it. The policy
 * merges a global setting and an account setting from GuiContext into NONE, OPTIONAL or REQUIRED.
 * The step appears only for OPTIONAL or REQUIRED, and only while a location permission is still
 * missing. The static helpers let other code query the merged policy without creating an instance.
 */
package cz.dorvezo.wizard;

import android.os.Bundle;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.Permissions;

public class LocationPermissionFragment extends PermissionFragment {

    public LocationPermissionFragment() {
        // The request code has no case in ClarificationDialog, so its name there is empty.
        super(WelcomeWizardActivity.REQUEST_CODE_LOCATION, Permissions.LOCATION);
        Bundle args = new Bundle();
        args.putInt(KEY_TITLE, R.string.wizard_location_permission_title);
        args.putString(KEY_TEXT, AndroidUtil.getString(R.string.form_permissions_location_description));
        args.putInt(KEY_IMAGE, R.drawable.form_permissions_location);
        this.setArguments(args);
    }

    @Override
    public boolean wantsToBeShown() {
        // The policy is checked first, so no permission scan happens when the policy is NONE.
        return shouldAskForLocationPermission() && super.wantsToBeShown();
    }

    public static boolean shouldAskForLocationPermission() {
        LocationPolicy policy = getLocationPolicy();
        return policy == LocationPolicy.OPTIONAL || policy == LocationPolicy.REQUIRED;
    }

    /**
     * mValue holds the exact stored string; equals compares it case-sensitively.
     */
    private enum LocationPolicy {
        NONE("none"),
        OPTIONAL("optional"),
        REQUIRED("required");
        @NonNull
        public final String mValue;

        LocationPolicy(@NonNull String value) {
            mValue = value;
        }
    }

    /**
     * Global and account values are merged: REQUIRED from either wins, then OPTIONAL, otherwise
     * NONE.
     */
    public static LocationPolicy getLocationPolicy() {
        // Either value may be null or an unknown string; equals on the constant then returns
        // false, so such values end up as NONE.
        String globalPolicyValue = GuiContext.instance().locationPolicy.get();
        String accountPolicyValue = GuiContext.instance().regLocationPolicy.get();

        // For example, global "optional" with account "required" gives REQUIRED, and global "none"
        // with account "optional" gives OPTIONAL.
        if (LocationPolicy.REQUIRED.mValue.equals(globalPolicyValue)
            || LocationPolicy.REQUIRED.mValue.equals(accountPolicyValue)) {

            return LocationPolicy.REQUIRED;
        }
        if (LocationPolicy.OPTIONAL.mValue.equals(globalPolicyValue)
            || LocationPolicy.OPTIONAL.mValue.equals(accountPolicyValue)) {

            return LocationPolicy.OPTIONAL;
        }
        return LocationPolicy.NONE;

    }

    /**
     * True only when at least one of the two settings is exactly "required".
     */
    public static boolean checkIfLocationPolicyRequired() {
        return getLocationPolicy() == LocationPolicy.REQUIRED;
    }

    @Override
    @NonNull
    protected String getHiveID() {
        return "location_permission";
    }
}
