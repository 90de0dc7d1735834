/*
 * Wizard step that requests phone-state permission under REQUEST_CODE_PHONE_CALL_STATE, with its
 * title, description and image in the arguments bundle; PermissionFragment decides when it is
 * shown and what agreeing does.
 */
package cz.dorvezo.wizard;

import android.os.Bundle;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.Permissions;

public class PhonePermissionFragment extends PermissionFragment {

    public PhonePermissionFragment() {
        // Request code 1 also selects the phone label in ClarificationDialog.
        super(REQUEST_CODE_PHONE_CALL_STATE, Permissions.PHONE);
        Bundle args = new Bundle();
        args.putInt(KEY_TITLE, R.string.wizard_phone_title);
        args.putString(KEY_TEXT, AndroidUtil.getString(R.string.form_permissions_phone_description));
        args.putInt(KEY_IMAGE, R.drawable.form_permissions_phone);
        this.setArguments(args);
    }

    @Override
    @NonNull
    protected String getHiveID() {
        return "phone_permission";
    }
}
