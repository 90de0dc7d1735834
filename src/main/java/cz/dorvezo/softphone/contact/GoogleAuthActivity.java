package cz.dorvezo.softphone.contact;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;

/**
 * Opens the Google sign-in page (the "extra_url_to_load" extra) of the Google contact source.
 */
public class GoogleAuthActivity extends Activity {
    private static final Log LOG = new Log(GoogleAuthActivity.class);

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra(Office365AuthActivity.EXTRA_URL_TO_LOAD);
        if (TextUtils.isEmpty(url)) {
            LOG.error("No sign-in page to open");
        } else {
            // Google refuses sign-in inside embedded web views, so the page opens in the browser.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                LOG.error("No browser to open the sign-in page: %s", e);
            }
        }
        finish();
    }
}
