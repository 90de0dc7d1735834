/*
 * Android web view preset with JavaScript, zoom controls, DOM storage and an optional configured
 * user agent, exposing a bridge named JSInterface through which page script reports PDF page
 * changes to a registered listener. PDF downloads are shown in place by loading a bundled PDF.js
 * page with the encoded URL as its query; other downloads open through an ACTION_VIEW intent.
 * moveNext and moveBack drive that viewer through page functions.
 */
package cz.dorvezo.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;

import cz.dorvezo.app.Application;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.SDK;

/**
 * Custom application web view.
 */
public class WebView extends android.webkit.WebView {

    public final static String MIME_PDF = "application/pdf";

    private OnPdfPageChangeListener mOnPdfPageChangeListener;

    public interface OnPdfPageChangeListener {
        void onPageChanged(int pageNumber, int pagesCount);
    }

    public void setOnPdfPageChangeListener(OnPdfPageChangeListener listener) {
        mOnPdfPageChangeListener = listener;
    }

    public class WebViewJavaScriptInterface {
        @JavascriptInterface
        public void updatePageCounts(int pageNumber, int pagesCount) {
            // Page script calls this on the WebView's JavaScript thread rather than the UI thread,
            // so the listener must cope with that.
            mOnPdfPageChangeListener.onPageChanged(pageNumber, pagesCount);
        }
    }

    public WebView(Context context) {
        this(context, null);
    }

    public WebView(final Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WebView(final Context context, AttributeSet attrs, int defStyleId) {
        super(context, attrs, defStyleId);

        WebSettings ws = getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setBuiltInZoomControls(true);

        // Without preferences the configured agent is not read and the platform default stays.
        if (Instance.preferences != null) {

            String userAgent = GuiContext.instance().webUserAgent.get();
            if (!TextUtils.isEmpty(userAgent))
                ws.setUserAgentString(userAgent);
        }

        ws.setAllowUniversalAccessFromFileURLs(false);
        ws.setDomStorageEnabled(true);

        setFocusableInTouchMode(true);
        setFocusable(true);

        addJavascriptInterface(new WebViewJavaScriptInterface(), "JSInterface");

        // This setting is static, so it affects every WebView in the process.
        setWebContentsDebuggingEnabled(shouldEnableWebViewDebugging());

        setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            if (MIME_PDF.equals(mimeType)) {
                // Uri.encode escapes the whole URL so it arrives as a single query string for the
                // viewer page.
                loadUrl("file:///android_asset/PDF.js/index.html?" + Uri.encode(url));
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                context.startActivity(intent);
            }
        });
    }

    private boolean shouldEnableWebViewDebugging() {
        return SDK.debug || Application.instance().isTestBuild() || Application.instance().isTestProvisioning();
    }

    /**
     * Only takes effect when the loaded page defines goNext.
     */
    public void moveNext() {
        loadUrl("javascript:goNext()");
    }

    public void moveBack() {
        loadUrl("javascript:goPrevious()");
    }

}
