/*
 * Wizard step that asks the user to exempt the app from battery optimization; it is needed only
 * when incoming calls use keepAwake mode globally or for an account. BatteryOptimizationUtil
 * supplies the settings intent, and both wantsToBeShown and onAgree need that intent to resolve to
 * an activity. onAgree launches it and returns false, showing either a progress dialog for the
 * direct request action or a guidance toast for other screens. When the settings screen returns,
 * onActivityResult moves the WelcomeWizardActivity to the next step whatever the result. onStop
 * closes any progress dialog still showing.
 */
package cz.dorvezo.wizard;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.AccountUtil;
import cz.dorvezo.util.BatteryOptimizationUtil;
import cz.dorvezo.util.Util;

public class IgnoreBatteryOptimizationFragment extends WizardFragment {
    /**
     * Progress dialog shown while the direct exemption request is open; it is dismissed before a
     * new one is created and when the fragment stops.
     */
    private ProgressDialog mDialog;


    public IgnoreBatteryOptimizationFragment() {
        Bundle args = new Bundle();
        args.putInt(KEY_TITLE, R.string.wizard_battery_optimization_title);
        // The description is formatted with the app name when the fragment is constructed.
        args.putString(KEY_TEXT, AndroidUtil.getString(R.string.wizard_ignore_battery_optimizations, AndroidUtil.getString(R.string.app_name)));
        args.putInt(KEY_IMAGE, R.drawable.form_battery_optimization);
        this.setArguments(args);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected boolean wantsToBeShown() {
        // Skips the step unless the global incoming calls mode equals keepAwake or some account is
        // keepAwake; the constant comes first, so a null mode just gives false.
        if (!("keepAwake".equals(GuiContext.instance().incomingCallsMode.get()) || AccountUtil.isAnyAccountKeepAwake())) {
            return false;
        }
        PowerManager pm = (PowerManager) AndroidUtil.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // Check if we need to ask user to exempt the app from battery optimization
        Intent intent = getIntent();
        // Requires API 23 or later, the app not yet exempt, and an intent that some activity can
        // handle; the SDK check comes first, so isIgnoringBatteryOptimizations is only called on
        // versions that have it.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                !pm.isIgnoringBatteryOptimizations(AndroidUtil.getApplicationContext().getPackageName()) &&
                intent != null && intent.resolveActivity(AndroidUtil.getApplication().getPackageManager()) != null;
    }

    @Override
    protected boolean onAgree() {
        final Intent intent = getIntent();
        // If there is no usable intent, the code falls through to return true and the wizard moves
        // on without waiting.
        if (intent != null && intent.resolveActivity(getActivity().getPackageManager()) != null) {
            // The direct request action opens a system prompt, so a progress dialog covers the
            // wait; any other settings screen makes the user find the app, so a toast naming the
            // app guides them.
            if (intent.getAction().equals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)) {
                // Closes any dialog left from an earlier tap before the reference is replaced;
                // otherwise that dialog would stay on screen with no reference to it.
                dismissDialog();
                mDialog = new ProgressDialog(getActivity());
                mDialog.setTitle(Util.getFontSpannableString(getString(R.string.loading_next_screen)));
                mDialog.setMessage(Util.getFontSpannableString(getString(R.string.please_wait)));
                mDialog.show();
            } else {
                final String appName = AndroidUtil.getString(R.string.app_name);
                AndroidUtil.toast(true, AndroidUtil.getString(R.string.wizard_battery_optimization_guide, appName));
            }
            startActivityForResult(intent, 101);
            // Returning false keeps the wizard on this step; onActivityResult advances it when the
            // settings activity returns.
            return false;
        }

        return true;
    }

    @Nullable
    private Intent getIntent() {
        // Below API 23 there is no intent, which makes both wantsToBeShown and onAgree treat the
        // step as unnecessary.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }

        return BatteryOptimizationUtil.getIgnoreBatteryOptimizationIntent();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from settings advances the wizard whatever the request code or result; the
        // host must be a WelcomeWizardActivity, or the cast throws.
        super.onActivityResult(requestCode, resultCode, data);
        ((WelcomeWizardActivity) getActivity()).next();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes the progress dialog when the fragment stops, for example when the settings screen
        // comes to the front.
        dismissDialog();
    }

    private void dismissDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    @Override
    @NonNull
    protected String getHiveID() {
        return "battery_optimization";
    }
}
