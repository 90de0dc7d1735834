/*
 * Loads the Google sign-in page named in the intent into a WebView and watches its navigation for
 * the configured googleRedirectUrl. Only the scheme is compared, so any link with that scheme ends
 * the screen. Its code query parameter is stored in googleAuthorizationCode when present. A
 * missing page URL, or a redirect URL without a scheme, closes the screen at once.
 */
package cz.dorvezo.softphone.contact;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.widget.WebView;

/**
 * Shows the Google sign-in page (the "extra_url_to_load" extra) of the Google contact source and hands the
 * authorization code of the redirect back to the source.
 */
public class GoogleAuthActivity extends Activity {
    private static final Log LOG = new Log(GoogleAuthActivity.class);

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra's name is shared with Office365AuthActivity.
        String url = getIntent().getStringExtra(Office365AuthActivity.EXTRA_URL_TO_LOAD);
        final Uri redirectUrl = Uri.parse(GuiContext.instance().googleRedirectUrl.get());
        if (TextUtils.isEmpty(url) || redirectUrl.getScheme() == null) {
            LOG.error("No sign-in page or redirect URL");
            finish();
            return;
        }
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
                Uri newUrl = Uri.parse(url);
                // Links with any other scheme load in the view as usual.
                if (!redirectUrl.getScheme().equalsIgnoreCase(newUrl.getScheme())) {
                    return super.shouldOverrideUrlLoading(view, url);
                }
                // A refusal comes back without a code and leaves the source unauthorized.
                String code = newUrl.getQueryParameter("code");
                if (!TextUtils.isEmpty(code)) {
                    SoftphoneGuiContext.instance().googleAuthorizationCode.set(code);
                }
                // The screen closes on the redirect whether or not a code came back.
                finish();
                return true;
            }
        });
        webView.loadUrl(url);
    }
}
