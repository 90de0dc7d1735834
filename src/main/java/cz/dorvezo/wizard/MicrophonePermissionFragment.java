/*
 * Wizard step that requests microphone access under REQUEST_CODE_RECORD_AUDIO, with its title,
 * description and image in the arguments bundle; it is shown while a microphone permission
 * declared in the manifest is not granted.
 */
package cz.dorvezo.wizard;

import android.os.Bundle;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.Permissions;

public class MicrophonePermissionFragment extends PermissionFragment {

    public MicrophonePermissionFragment() {
        // Request code 3 also selects the microphone label in ClarificationDialog.
        super(REQUEST_CODE_RECORD_AUDIO, Permissions.MICROPHONE);
        Bundle args = new Bundle();
        args.putInt(KEY_TITLE, R.string.wizard_microphone_title);
        args.putString(KEY_TEXT, AndroidUtil.getString(R.string.form_permissions_microphone_description));
        args.putInt(KEY_IMAGE, R.drawable.form_permissions_microphone);

        this.setArguments(args);

    }

    @Override
    @NonNull
    protected String getHiveID() {
        return "microphone_permission";
    }

}
