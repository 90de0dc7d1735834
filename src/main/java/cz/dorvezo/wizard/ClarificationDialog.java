/*
 * Builds a full-screen dialog that names a denied permission, chosen by the request code passed to
 * newInstance, and offers a continue button plus either a retry or a Settings button. newInstance
 * stores the prohibited flag and the request code in the arguments bundle, and onCreateView reads
 * them back. The host activity must implement Listener. onAttach casts the host to it, each button
 * calls it before dismissing, and the dialog registers itself with it when the view is built and
 * unregisters in onDestroy.
 */
package cz.dorvezo.wizard;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.R;

/**
 * Explains a denied permission request and lets the user continue or retry.
 *   If the permission is prohibited, the retry button is replaced by a Settings button.
 */
public class ClarificationDialog extends DialogFragment {

    /**
     * newInstance and onCreateView share these argument keys; if one side's key changes, the
     * lookups find nothing and return false and 0.
     */
    protected static final String KEY_REQUEST_CODE = "requestCode";
    protected static final String KEY_PROHIBITED = "isProhibited";

    /**
     * Use this factory instead of the constructor so that the flag and the request code live in
     * the arguments bundle, which Android keeps when it recreates the fragment.
     */
    public static ClarificationDialog newInstance(boolean isProhibited, int requestCode) {
        ClarificationDialog fragment = new ClarificationDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_PROHIBITED, isProhibited);
        bundle.putInt(KEY_REQUEST_CODE, requestCode);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Callbacks the host activity provides: one for each button, plus setClarificationDialog,
     * which gets this dialog when its view is built and null when it is destroyed.
     */
    public interface Listener {
        void onClarificationContinue();
        void onClarificationRetry();
        void onClarificationSettings();
        void setClarificationDialog(ClarificationDialog dialog);
    }

    /**
     * Only onAttach sets this; onCreateView and the click handlers use it without a null check, so
     * they assume the dialog is attached.
     */
    Listener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host context does not implement Listener, so
        // every activity that shows this dialog must implement it.
        mListener = (ClarificationDialog.Listener) context;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Covers the case where onAttach never ran; otherwise it clears the host's reference so
        // the host no longer points at a destroyed dialog.
        if (mListener == null) return;
        mListener.setClarificationDialog(null);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle state) {
        View rootView = inflater.inflate(R.layout.wizard_clarification, container, false);

        // These defaults apply only when there is no arguments bundle; -1 matches no case in
        // getPermissionName, so the description gets an empty permission name.
        boolean isProhibited = false;
        int requestCode = -1;

        Bundle arguments = getArguments();
        if (arguments != null) {
            isProhibited = arguments.getBoolean(KEY_PROHIBITED);
            requestCode = arguments.getInt(KEY_REQUEST_CODE);
        }

        TextView title = rootView.findViewById(R.id.title);
        TextView description = rootView.findViewById(R.id.description);

        Button continueButton = rootView.findViewById(R.id.left);
        Button tryAgainButton = rootView.findViewById(R.id.right);

        title.setText(AndroidUtil.getString(R.string.wizard_clarification_title));

        // The label fills the format argument of the description string; for example, request code
        // 3 gives the microphone label.
        String permissionName = getPermissionName(requestCode);
        String descriptionText = AndroidUtil.getString(R.string.wizard_clarification_description, permissionName);
        description.setText(descriptionText);

        continueButton.setOnClickListener((view) -> {
            mListener.onClarificationContinue();
            dismiss();
        });

        tryAgainButton.setOnClickListener((view) -> {
            mListener.onClarificationRetry();
            dismiss();
        });

        // This runs after the retry listener is set, so it replaces that listener: when
        // isProhibited is true, the right button opens Settings instead of retrying, and the
        // description gets an extra line.
        if (isProhibited) {
            description.setText(descriptionText + "\n" + AndroidUtil.getString(R.string.wizard_clarification_description_prohibited));
            tryAgainButton.setText(R.string.settings);
            tryAgainButton.setOnClickListener((view) -> {
                mListener.onClarificationSettings();
                dismiss();
            });
        }

        // Registers the dialog with the host each time the view is built; onDestroy undoes this.
        mListener.setClarificationDialog(this);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null) {
            // Makes the dialog window fill the screen; getDialog returns null when the fragment is
            // embedded instead of shown as a dialog, hence the check.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Maps a request code to a localized permission label and returns an empty string for any code
     * without a case, such as -1.
     */
    private String getPermissionName(int requestCode) {
        switch (requestCode) {
            default:
                return "";
            case PermissionFragment.REQUEST_CODE_CONTACT_READ:
                return getString(R.string.form_permissions_contacts);
            case PermissionFragment.REQUEST_CODE_PHONE_CALL_STATE:
                return getString(R.string.form_permissions_phone);
            case PermissionFragment.REQUEST_CODE_RECORD_AUDIO:
                return getString(R.string.form_permissions_microphone);
            // This one case uses a literal code instead of a PermissionFragment constant and
            // selects the dialer label.
            case 54408:
                return getString(R.string.form_permissions_dialer);
        }
    }
}
