/*
 * Hosts a BrowserView that shows a base URL: the URL given through setUrl, or Utils.getTabUrl()
 * when that is empty. Each load stores the URL in private shared preferences. onResume compares
 * the stored URL with the current target and reloads when they differ, so a new setUrl value takes
 * effect when the tab comes back. The view can ask for a reload or an activity launch through its
 * Listener callbacks. Back presses and activity results go to the view first.
 */
package cz.dorvezo.softphone.broswer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.broswer.BrowserClient;
import cz.dorvezo.broswer.BrowserView;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.app.HomeFragment;
import cz.dorvezo.softphone.util.Utils;

public class BrowserFragment extends HomeFragment implements BrowserView.Listener {

    /**
     * Preferences file and key holding the last base URL; the static accessors below use them, so
     * every instance shares one stored value.
     */
    protected static final String PREFERENCES_NAME = "BrowserActivity";
    protected static final String LAST_BASE_URL = "LAST_BASE_URL";

    private static final Log LOG = new Log(BrowserFragment.class);

    /**
     * Handed to the view only in onCreateView, so it must be assigned before the view is created;
     * a later assignment does not reach an existing view.
     */
    public BrowserClient.UrlLoadingCallback mUrlLoadingCallback;
  
    private BrowserView mBrowserView;
    private String mUrl;

    /**
     * A null or empty value falls back to Utils.getTabUrl(); the new URL loads on the next
     * loadBaseURL, including the one onResume triggers when it differs from the stored URL.
     */
    public void setUrl(String url) {
        mUrl = url;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the fragment's onCreateOptionsMenu is never called and the home menu
        // item does not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        mBrowserView = (BrowserView) inflater.inflate(R.layout.fragment_browser, container, false);
        mBrowserView.setListener(this);
        mBrowserView.setUrlLoadingCallback(mUrlLoadingCallback);

        // Every new view starts on the base URL, and the call also records that URL as the last
        // one loaded.
        loadBaseURL();

        return mBrowserView;
    }

    @Override
    public void onDestroy() {
        if (mBrowserView != null) {
            // Guarded because the fragment can be destroyed without its view ever being created.
            mBrowserView.unRegisterQrScannerReceiver();
        }
        super.onDestroy();
    }

    @Override
    protected int getSoftInputMode() {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // super runs first; the view then gets results of intents it launched through
        // onStartActivity.
        mBrowserView.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns null when no URL has been stored yet.
     */
    protected static String getLastBaseUrl() {
        final Context context = AndroidUtil.getContext();
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString(LAST_BASE_URL, null);
    }

    /**
     * apply() writes to disk in the background, but the in-memory value changes at once, so a
     * following getLastBaseUrl already sees it.
     */
    protected static void setLastBaseUrl(String baseUrl) {
        final Context context = AndroidUtil.getContext();
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(LAST_BASE_URL, baseUrl)
                .apply();
    }

    private String getTabUrl() {
        // Example: mUrl null or "" gives Utils.getTabUrl(); mUrl "x" gives "x".
        return TextUtils.isEmpty(mUrl) ? Utils.getTabUrl() : mUrl;
    }

    protected void loadBaseURL() {
        final String baseUrl = getTabUrl();
        // Stored even when no view exists yet, so the next onResume will not reload this same URL.
        setLastBaseUrl(baseUrl);
        if (mBrowserView != null) {
            mBrowserView.loadUrl(baseUrl);
        }
    }

    @Override
    public boolean onBackPressed() {
        // The view gets the first chance; only when it does not consume the press does the parent
        // fragment handle it.
        if (!mBrowserView.handleBackPressed())
            return super.onBackPressed();

        return true;
    }

    protected void onMenuHome() {
        loadBaseURL();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.browser_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.menu_browser_home) {
            onMenuHome();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onResume() {
        super.onResume();

        // TextUtils.equals treats two nulls as equal, so a null target with nothing stored does
        // not trigger a reload.
        if (!TextUtils.equals(getTabUrl(), getLastBaseUrl())) {
            loadBaseURL();
        }
    }

    @Override
    public void onLoadBaseURL() {
        // Reload requested by the view through its Listener.
        loadBaseURL();
    }

    @Override
    public void onStartActivity(Intent intent, int requestCode) {
        // Started from the fragment so the result comes back to onActivityResult here and is
        // passed on to the view.
        startActivityForResult(intent, requestCode);
    }

    @Override
    public boolean isContainerAvailable() {
        // Available while the fragment is added and is the selected tab.
        return isAdded() && isSelected();
    }
}
