/*
 * Android-side hooks for the Google contact source. openUrl opens the sign-in page in
 * GoogleAuthActivity. An expired token prompts the user and, on confirm, calls the native
 * requestReauthorizeAccessToken. A missing subscription shows a long toast.
 */
package cz.dorvezo.softphone.contact;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.util.ViewUtil;

public class GoogleContactSourceAppInterface_Android {
    public void openUrl(String url) {
        Context context = AndroidUtil.getContext();
        Intent intent = new Intent(context, GoogleAuthActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The URL travels under Office365AuthActivity's extra key, so the receiving activity has
        // to read that same key.
        intent.putExtra(Office365AuthActivity.EXTRA_URL_TO_LOAD, url);
        context.startActivity(intent);
    }
    public void onOAuthAccessTokenExpired() {
        final Context context = AndroidUtil.getContext();

        // A dialog needs an Activity context; with any other context the prompt is skipped and
        // nothing is re-authorized.
        if (context instanceof Activity) {
            final AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.confirmation)
                    .setMessage(R.string.google_token_expired)
                    .setPositiveButton(R.string.re_authorize, (d, which) -> {
                        requestReauthorizeAccessToken();
                        d.dismiss();
                    })
                    .setNegativeButton(R.string.cancel, (d, which) -> d.dismiss())
                    .create();
            ViewUtil.setDialogShowListener(dialog);
            dialog.show();
        }
    }

    public void onNoGoogleSubscription() {
        Context context = AndroidUtil.getContext();
        Toast.makeText(context, R.string.no_google_subscription_text, Toast.LENGTH_LONG).show();
    }

    public native void requestReauthorizeAccessToken();

}
