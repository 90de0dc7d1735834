/*
 * Runs the Office 365 sign-in in a web view and captures the authorization code from the redirect.
 * The page URL comes from the starting intent and the redirect URL from GuiContext, and the page
 * loads only after the user confirms a dialog. A web view client checks each navigation; once one
 * uses the redirect's scheme, it stores any non-empty code query parameter in SoftphoneGuiContext
 * and finishes. Cancel and the up button finish without storing anything.
 */
package cz.dorvezo.softphone.contact;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.MainThread;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import cz.dorvezo.app.Activity;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.util.ViewUtil;
import cz.dorvezo.widget.WebView;

public class Office365AuthActivity extends Activity {
    /**
     * Intent extra key for the page URL; the Google flow also passes its URL under this key.
     */
    public static final String EXTRA_URL_TO_LOAD = "extra_url_to_load";

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_office365_auth);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mWebView = findViewById(R.id.web_view_office365_auth);

        String url = getIntent().getStringExtra(EXTRA_URL_TO_LOAD);
        final Uri office365RedirectUrl = Uri.parse(GuiContext.instance().office365RedirectUrl.get());

        // With an empty URL there is nothing to sign in to, so the activity shows the error and
        // closes before the web view is set up.
        if (TextUtils.isEmpty(url) || office365RedirectUrl == null) {
            Toast.makeText(this, R.string.office365_url_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
                Uri newUrl = Uri.parse(url);
                // Only the scheme is compared, so any navigation with the redirect's scheme ends
                // the flow whether or not it carries a code. Without a code the activity simply
                // closes and nothing is stored. Returning true keeps the web view from loading
                // that URL.
                if (office365RedirectUrl.getScheme().equalsIgnoreCase(newUrl.getScheme())) {
                    String code = newUrl.getQueryParameter("code");
                    if (!TextUtils.isEmpty(code)) {
                        SoftphoneGuiContext.instance().office365AuthorizationCode.set(code);
                    }
                    finish();
                    return true;
                }
                // Any other URL falls through to the default, which lets the web view load it
                // normally.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.confirmation)
                .setMessage(R.string.office365_authentication_confirmation)
                .setPositiveButton(R.string.continue_auth, (d, which) -> {
                    // Loading waits for this confirmation, so no sign-in page is requested if the
                    // user cancels.
                    mWebView.loadUrl(url);
                    d.dismiss();
                })
                .setNegativeButton(R.string.cancel, (d, which) -> {
                    d.dismiss();
                    finish();
                })
                .create();
        ViewUtil.setDialogShowListener(dialog);
        dialog.show();
    }

    @Override
    @MainThread
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow closes the activity instead of navigating to a parent screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
