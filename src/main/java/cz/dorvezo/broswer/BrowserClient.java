/*
 * Supplies WebView clients that route link clicks, show a loading dialog while pages load, inject
 * a bundled script after each finished page, and replace failed loads with a themed HTML error
 * page. create picks the subclass for the running Android version. Api21 holds nearly all the
 * behaviour, and Api23 only adds the newer error callback, which reports whether the failing
 * request was the main frame. Callers register optional listeners through the setters, and one
 * static flag shared by all instances decides whether the loading dialog may appear.
 */
package cz.dorvezo.broswer;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.R;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Conversions;
import cz.dorvezo.util.Util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Clients come only from the nested subclasses, which can still reach the private constructor.
 */
public class BrowserClient extends WebViewClient
{
    /**
     * The base name, the folder (PATH_ERROR_LOCAL) and the extensions (ERROR_LOCAL_FORMATS) are
     * passed together to the theme lookup in loadErrorPage.
     */
    public static final String LOCAL_ERROR_FILENAME = "browser_tab_web_error";
    public static final String URL_ERROR_LOCAL_SSL = "file:///android_asset/defaults/sslErrorPage.html";
    /**
     * onPageFinished treats any finished URL containing this prefix as the error page, not as a
     * successful load.
     */
    public static final String ERROR_PAGE_STARTS_WITH = "data:text/html;";
    /**
     * Placeholder in the error page HTML; loadErrorPage replaces every occurrence with the themed
     * error message.
     */
    public static final String ERROR_CUSTOM_MESSAGE = "%@";

    public static final String[] ERROR_LOCAL_FORMATS = { "htm", "html"};
    public static final File PATH_ERROR_LOCAL = new File("html");
    private static final Log LOG = new Log(BrowserClient.class);
    /**
     * Shared by every client instance, so one call to setBrowserVisible controls whether any of
     * them shows the loading dialog.
     */
    private static boolean sIsBrowserVisible;

    public static void setBrowserVisible(boolean isBrowserVisible)
    {
        sIsBrowserVisible = isBrowserVisible;
    }

    public interface OnPageChangeListener
    {
        void onPageStarted();

        void onPageFinished();
    }

    interface SSLErrorHandler
    {
        boolean onSslErrorReceived(SslErrorHandler sslErrorHandler, SslError sslError);
    }

    /**
     *  Callback for URL loading events (called on pages)
     */
    public interface UrlLoadingCallback
    {
        /**
         * Gives a hook to custom implement URL loading behavior.
         * If returned true, the caller won't process the url override anymore.
         *
         * @param url The URL that was clicked on the page
         * @return true if you process or cancel the url loading
         */
        boolean shouldOverrideUrlLoading(@NonNull String url);
    }

    @NonNull
    public static Api21 create(@NonNull Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return new Api23(context);
        }
        else
        {
            return new Api21(context);
        }
    }

    public static class Api21 extends BrowserClient
    {

        @NonNull
        protected final Context mContext;
        //region variables

        private final String mJavascript;
        /**
         * Starts false. loadErrorPage sets it back to false, and while it is false the next
         * onPageFinished clears the WebView history.
         */
        private boolean mIsPageLoadedSuccessfully;
        /**
         * Non-null while a loading dialog is up, which keeps onPageStarted from opening a second
         * one.
         */
        protected ProgressDialog mLoading;
        private OnPageChangeListener mOnPageChangeListener;
        private SSLErrorHandler mSslErrorHandler;
        UrlLoadingCallback mUrlLoadingCallback;

        //endregion

        public void setSslErrorHandler(SSLErrorHandler sslErrorHandler)
        {
            mSslErrorHandler = sslErrorHandler;
        }

        public void setOnPageChangeListener(final OnPageChangeListener onPageChangeHandler)
        {
            mOnPageChangeListener = onPageChangeHandler;
        }

        public void setUrlLoadingCallback(UrlLoadingCallback callback)
        {
            mUrlLoadingCallback = callback;
        }

        public Api21(@NonNull Context context)
        {
            mContext = context;

            // If the asset cannot be read, the failure is logged and mJavascript stays null, so
            // onPageFinished injects nothing.
            String js = null;
            try
            {
                js = Conversions.toString(context.getAssets().open("browser.js"));
            }
            catch (IOException e)
            {
                LOG.fail("Failed to read browser JavaScript: %s", e);
            }

            mJavascript = js;
        }

        /**
         * Every URL is consumed here, since the method always returns true. The callback gets the
         * first chance, http(s) URLs load in this same view, and any other scheme is handed to an
         * external app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // if registered callback handles the url, we stop here!
            if (mUrlLoadingCallback != null && mUrlLoadingCallback.shouldOverrideUrlLoading(url))
                return true;

            if (!url.startsWith("http") && !url.startsWith("https"))
            {
                if (url.startsWith("newtab"))
                {
                    // Drops the first seven characters, the "newtab" prefix plus one separator;
                    // for example, "newtab:mailto:a@b" becomes "mailto:a@b" before it goes to
                    // another app.
                    openUrl(url.substring(7));
                }
                else
                {
                    // open link
                    openUrl(url);
                }
            }
            else
            {
                view.loadUrl(url);
            }
            return true;
        }

        private void openUrl(@NonNull String url)
        {
            // Opens the URL in whichever app handles ACTION_VIEW. When no app does, a short toast
            // is shown instead of calling startActivity.
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (isCallableIntent(intent))
            {
                mContext.startActivity(intent);
            }
            else
            {
                Toast.makeText(mContext, mContext.getString(R.string.error_loading_app), Toast.LENGTH_SHORT).show();
            }
        }

        private boolean isCallableIntent(@NonNull Intent intent)
        {
            final PackageManager packageManager = AndroidUtil.getApplicationContext().getPackageManager();
            final List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // An empty result means no installed activity accepts the intent as a default action.
            return activities.size() > 0;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
        {
            // A registered handler that returns true has dealt with the error itself. Otherwise
            // the default WebViewClient behaviour applies, which cancels the load.
            if (mSslErrorHandler == null || !mSslErrorHandler.onSslErrorReceived(handler, error))
                super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Errors that are not on the ignore list stop the load and show the themed error page.
            if (shouldIgnorePageError(view, description))
            {
                LOG.warning("Ignoring error \"%s\" while loading %s", description, failingUrl);
            }
            else
            {
                loadErrorPage(view);
            }
        }

        protected boolean shouldIgnorePageError(WebView view, String description)
        {
            // Null or empty descriptions are never ignored. For example, "net::ERR_CACHE_MISS"
            // under cache mode LOAD_DEFAULT is ignored, while the same text under LOAD_CACHE_ONLY,
            // or with a null view, still shows the error page.
            if (TextUtils.isEmpty(description))
                return false;

            // cache misses are not treated as page errors when the default cache mode is used
            return description.equals("net::ERR_CACHE_MISS") &&
                    view != null &&
                    view.getSettings().getCacheMode() == WebSettings.LOAD_DEFAULT;
        }

        @Override
        public void onPageStarted(WebView view, final String url, Bitmap favicon)
        {
            // The listener hears about every start. The cancelable, indeterminate loading dialog
            // opens only if none is already up and the last setBrowserVisible call passed true.
            if (mOnPageChangeListener != null)
            {
                mOnPageChangeListener.onPageStarted();
            }

            // Show loading dialog
            if (mLoading == null && sIsBrowserVisible)
                mLoading = ProgressDialog.show(mContext, null, Util.getFontSpannableString(mContext.getString(R.string.loading)), true, true);
        }

        @Override
        public void onPageFinished(WebView view, final String url)
        {
            // This check uses the flag from before the current load. History is therefore cleared
            // on the first load, on the error page itself and on the first page after it, so Back
            // cannot reach the failed URL or the error page.
            if (!mIsPageLoadedSuccessfully)
                view.clearHistory();

            mIsPageLoadedSuccessfully = !url.contains(ERROR_PAGE_STARTS_WITH);

            if (mOnPageChangeListener != null)
            {
                mOnPageChangeListener.onPageFinished();
            }
            try
            {
                // Only a dialog that is still showing is dismissed and dropped. Exceptions from
                // dismissing are printed and ignored, so script injection still runs.
                if (mLoading != null && mLoading.isShowing())
                {
                    mLoading.dismiss();
                    mLoading = null;
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();

            }

            if (mJavascript != null)
            {
                // The bundled script runs after every finished load, the error page included, and
                // its result is discarded through the null callback.
                view.evaluateJavascript(mJavascript, null);
            }
        }


        protected void loadErrorPage(WebView view)
        {
            // Stops the failing load first, so it does not continue over the error page.
            view.stopLoading();

            // load error page and apply custom text message
            String htmlErrorPage = Conversions.toString(Theme.instance().open(PATH_ERROR_LOCAL, LOCAL_ERROR_FILENAME, ERROR_LOCAL_FORMATS));
            // If the theme has no error page, nothing is loaded, but the flag is still cleared and
            // the toast is still shown.
            if (htmlErrorPage != null)
            {
                if (htmlErrorPage.contains(ERROR_CUSTOM_MESSAGE))
                {
                    String customMessage = Theme.getString("@login_registration_error_message");
                    htmlErrorPage = htmlErrorPage.replace(ERROR_CUSTOM_MESSAGE, customMessage);
                }
                // Loading the page through loadData gives it a data: URL, which onPageFinished
                // recognises through ERROR_PAGE_STARTS_WITH. Base64 keeps '#' and '%' page text.
                view.loadData(Base64.encodeToString(htmlErrorPage.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING),
                        "text/html; charset=utf-8", "base64");
            }

            mIsPageLoadedSuccessfully = false;

            Toast.makeText(mContext, mContext.getString(R.string.error_loading_page), Toast.LENGTH_SHORT).show();
        }

    }

    @TargetApi(Build.VERSION_CODES.M)
    public static class Api23 extends Api21
    {
        public Api23(@NonNull Context context)
        {
            super(context);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            // Only a failed main-frame load replaces the page with the error page. The base handler
            // is not called: it would report the error again through the older overload.
            if (!request.isForMainFrame())
                return;
            CharSequence sequence = error.getDescription();
            // A null description stays null and an empty one skips the ignore check, so both lead
            // to the error page. Failed requests for images or iframes return earlier without any
            // action.
            final String description = sequence != null ? sequence.toString() : null;
            if (!TextUtils.isEmpty(description) && shouldIgnorePageError(view,description))
            {
                LOG.warning("Ignoring error \"%s\" while loading %s", description, request.getUrl());
            }
            else
            {
                loadErrorPage(view);
            }
        }
    }

    private BrowserClient()
    {
    }
}
