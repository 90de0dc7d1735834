package cz.dorvezo.broswer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.qrcode.QrScannerHandler;
import cz.dorvezo.qrcode.QrScannerInterface;
import cz.dorvezo.util.ChromeClientHandler;
import cz.dorvezo.util.PdfControlHandler;
import cz.dorvezo.widget.WebView;

/**
 * Browser tab content: a web view whose pages may open child windows (shown in a dialog), pick
 * files and scan QR codes. Scanned codes are handed to the page's softphone.onQrCode.
 */
public class BrowserView extends FrameLayout {

    /**
     * Host of the browser, usually its fragment.
     */
    public interface Listener {
        /** Loads the tab's base URL again. */
        void onLoadBaseURL();

        /** Starts an activity for a result that must come back to onActivityResult. */
        void onStartActivity(Intent intent, int requestCode);

        /** Whether the container can show windows above the browser now. */
        boolean isContainerAvailable();
    }

    /**
     * Name of the JavaScript object pages call to open the QR scanner.
     */
    public static final String QR_SCANNER_INTERFACE = "QrScanner";

    private final WebView mWebView;
    private final BrowserClient.Api21 mClient;
    private final ChromeClientHandler mChromeClientHandler;
    @Nullable
    private final Activity mActivity;
    private Listener mListener;
    private String mBaseUrl;

    /**
     * The child window's web view. Each new window replaces it, so only the latest one is kept.
     */
    android.webkit.WebView mNewWebView;
    /**
     * True from onCreateWindow until the page closes the child window.
     */
    boolean mIsChildShown;

    public BrowserView(Context context) {
        this(context, null);
    }

    @SuppressLint("AddJavascriptInterface")
    public BrowserView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mWebView = new WebView(context);
        addView(mWebView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mClient = BrowserClient.create(context);
        mClient.setOnPageChangeListener(new BrowserClient.OnPageChangeListener() {
            @Override
            public void onPageStarted() {
            }

            @Override
            public void onPageFinished() {
                // Injected again on each finished page, because a newly loaded page starts without
                // the script.
                QrScannerHandler.getInstance().injectSoftphoneScript(mWebView);
            }
        });
        // An untrusted certificate shows the SSL error page, not the site.
        mClient.setSslErrorHandler((handler, error) -> {
            handler.cancel();
            mWebView.loadUrl(BrowserClient.URL_ERROR_LOCAL_SSL);
            return true;
        });
        mWebView.setWebViewClient(mClient);
        // Windows a page opens go to onCreateWindow.
        mWebView.getSettings().setSupportMultipleWindows(true);
        // A PDF shown in the viewer gets page controls.
        new PdfControlHandler().initializePdfViewControls(this, mWebView);

        // Activity results go out through the listener. With no listener the request is dropped.
        mChromeClientHandler = new ChromeClientHandler((intent, requestCode) -> {
            if (mListener != null) {
                mListener.onStartActivity(intent, requestCode);
            }
        });
        mChromeClientHandler.setOnCreateWindowListener(this::onCreateWindow);
        mWebView.setWebChromeClient(mChromeClientHandler.getWebChromeClient());
        // Pages reach the scanner as the global object QrScanner.
        mWebView.addJavascriptInterface(new QrScannerInterface(), QR_SCANNER_INTERFACE);

        // Null when no activity wraps the context.
        mActivity = findActivity(context);
        QrScannerHandler.getInstance().registerQrScannerReceiver(mActivity, mWebView);
    }

    public void setListener(@Nullable Listener listener) {
        // With null, activity results are dropped, back no longer returns to the base URL, and
        // windows open without the container check.
        mListener = listener;
    }

    public void setUrlLoadingCallback(@Nullable BrowserClient.UrlLoadingCallback callback) {
        mClient.setUrlLoadingCallback(callback);
    }

    /**
     * Loads the URL; it becomes the page that back returns to when there is no history.
     */
    public void loadUrl(String url) {
        // Stored before loading, so handleBackPressed compares against it even if the load fails.
        mBaseUrl = url;
        mWebView.loadUrl(url);
    }

    /**
     * Goes back in the page history. With no history, a page other than the base one (such as the
     * error page) goes back to the base URL. Returns false when back is left to the caller.
     */
    public boolean handleBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        // Compared as exact strings, so a base URL that redirected counts as another page and back
        // reloads it.
        if (mListener != null && !TextUtils.isEmpty(mBaseUrl) && !mBaseUrl.equals(mWebView.getUrl())) {
            mListener.onLoadBaseURL();
            return true;
        }
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mChromeClientHandler.onActivityResult(requestCode, resultCode, data);
    }

    public void unRegisterQrScannerReceiver() {
        try {
            QrScannerHandler.getInstance().unRegisterQrScannerReceiver(mActivity);
        } catch (IllegalArgumentException e) {
            // Not registered: the view had no activity or was already unregistered.
        }
    }

    /**
     * Opens a window a page asked for in a dialog above the browser.
     */
    private boolean onCreateWindow(android.webkit.WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
        // With no listener the window is always opened. Returning false tells the web view that no
        // window was created.
        if (mListener != null && !mListener.isContainerAvailable()) {
            return false;
        }
        final BrowserViewDialog browserDialog = new BrowserViewDialog(this, getContext());
        mNewWebView = new WebView(getContext());
        // The child gets a client of its own, without the SSL error handler and page listener of
        // the main view.
        mNewWebView.setWebViewClient(BrowserClient.create(getContext()));
        mNewWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(android.webkit.WebView window) {
                mIsChildShown = false;
                browserDialog.dismiss();
            }
        });
        browserDialog.setContentView(mNewWebView);
        browserDialog.show();
        // Set after the dialog is shown and cleared only by onCloseWindow.
        mIsChildShown = true;

        ((android.webkit.WebView.WebViewTransport) resultMsg.obj).setWebView(mNewWebView);
        resultMsg.sendToTarget();
        return true;
    }

    @Nullable
    private static Activity findActivity(@NonNull Context context) {
        // Walks down through wrapping contexts, such as themed ones, to the activity. Returns null
        // when there is none.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
