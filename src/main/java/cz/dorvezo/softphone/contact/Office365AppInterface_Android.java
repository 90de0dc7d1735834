/*
 * Android-side hooks for the Office 365 contact source, in the same shape as the Google ones.
 * openUrl starts Office365AuthActivity with the URL as an extra. An expired token prompts the user
 * and, on confirm, calls the native requestRauthorizeAccessToken. A missing subscription shows a
 * long toast.
 */
package cz.dorvezo.softphone.contact;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;

public class Office365AppInterface_Android {
    public void openUrl(String url) {
        Context context = AndroidUtil.getContext();
        Intent intent = new Intent(context, Office365AuthActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Office365AuthActivity.EXTRA_URL_TO_LOAD, url);
        context.startActivity(intent);
    }

    public void onOAuthAccessTokenExpired() {
        Context context = AndroidUtil.getContext();

        // Without an Activity context no dialog can be shown, so the prompt is skipped and no
        // re-authorization is requested.
        if (context instanceof Activity) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.confirmation)
                    .setMessage(R.string.office365_token_expired)
                    .setPositiveButton(R.string.re_authorize, (dialog, which) -> {
                        requestRauthorizeAccessToken();
                        dialog.dismiss();
                    })
                    .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                    .create()
                    .show();
        }
    }

    public void onNoOffice365Subscription() {
        // The toast uses the application instance rather than the current context, so it does not
        // depend on an Activity being present.
        Context context = Application.instance();
        Toast.makeText(context, R.string.no_office365_subscription_text, Toast.LENGTH_LONG).show();
    }

    public native void requestRauthorizeAccessToken();
}
