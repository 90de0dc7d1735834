/*
 * Dialog whose Back key first walks back through its BrowserView's child WebView history, and only
 * then clears the child-shown flag and closes.
 */
package cz.dorvezo.broswer;

import android.app.Dialog;
import android.content.Context;

class BrowserViewDialog extends Dialog {
    final BrowserView browserView;

    BrowserViewDialog(BrowserView browserView, Context context) {
        super(context);
        this.browserView = browserView;
    }

    @Override
    public void onBackPressed() {
        if (browserView.mNewWebView.canGoBack()) {
            browserView.mNewWebView.goBack();
        } else {
            browserView.mIsChildShown = false;
            super.onBackPressed();
        }
    }
}
