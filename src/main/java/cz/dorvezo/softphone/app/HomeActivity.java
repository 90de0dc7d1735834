package cz.dorvezo.softphone.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;

import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.softphone.broswer.BrowserFragment;
import cz.dorvezo.softphone.call.CallTransferDialog;
import cz.dorvezo.softphone.call.CallUtil;
import cz.dorvezo.softphone.contact.ContactsFragment;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.history.HistoryFragment;
import cz.dorvezo.softphone.keypad.KeypadFragment;
import cz.dorvezo.softphone.message.MessagesFragment;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.softphone.widget.HomeActionBarAdapter;

import java.util.Arrays;
import java.util.List;

/**
 * The home screen holding the app's tabs ({@link HomeFragment}s). Each tab is a fragment added
 * under its tag the first time it is shown and hidden, not removed, while another tab is shown.
 */
public class HomeActivity extends SoftphoneActivity implements HomeActionBarAdapter.HomeActionBarActivity {
    private static final Log LOG = new Log(HomeActivity.class);

    /** Extra of the intent naming the tab to show, one of {@link #TABS}. */
    public static final String EXTRA_TAB = "tab";
    /** Tags of the tabs, in the order they are offered. */
    public static final List<String> TABS = Arrays.asList("keypad", "history", "contacts", "messages", "browser");
    /**
     * Kept parallel to TABS: TAB_TITLES[i] is the title of TABS.get(i).
     */
    private static final int[] TAB_TITLES = {R.string.tab_keypad, R.string.tab_history, R.string.tab_contacts,
            R.string.tab_messages, R.string.tab_browser};

    // Actions of NotificationHandler's intents, which lead to the tab of what was notified.
    static final String ACTION_MISSED_CALL = "cz.dorvezo.softphone.MISSED_CALL";
    static final String ACTION_MESSAGE = "cz.dorvezo.softphone.MESSAGE";

    private static final String STATE_TAB = "tab";

    private HomeActionBarAdapter mActionBarAdapter;
    private TabLayout mTabs;
    private String mTab;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The shown tab's options menu (the browser's) goes to this toolbar.
        setSupportActionBar(toolbar);
        mActionBarAdapter = new HomeActionBarAdapter(this, toolbar);

        mTabs = findViewById(R.id.tabs);
        for (int i = 0; i < TABS.size(); i++) {
            // Added unselected, so that the first selection happens only after the listener below
            // is registered.
            mTabs.addTab(mTabs.newTab().setTag(TABS.get(i)).setText(TAB_TITLES[i]), false);
        }
        mTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab((String) tab.getTag());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // After recreation the fragment manager has brought the tabs back; the shown one is kept.
        String tab = savedInstanceState != null ? savedInstanceState.getString(STATE_TAB) : getTabFromIntent(getIntent());
        // select() goes through the listener, which shows the tab's fragment. After recreation the
        // TabLayout is new and unselected, so showTab runs and finds the restored fragment by its
        // tag.
        selectTab(tab != null ? tab : TABS.get(0));
        // Only on a first creation, so that a recreated screen doesn't dial the same request
        // again.
        if (savedInstanceState == null) {
            placeCall(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls see this request rather than the one that started the screen.
        setIntent(intent);
        String tab = getTabFromIntent(intent);
        if (tab != null) {
            selectTab(tab);
        }
        placeCall(intent);
    }

    /**
     * Places the call a dial request (a tel: or sip: URI through DialAlias: Utils.performCallAction, or
     * another app's ACTION_CALL) asks for, with its first dial action, from its account or the default one; a
     * call-through goes through the account's call-through service instead.
     */
    private void placeCall(@NonNull Intent intent) {
        Uri data = intent.getData();
        // Only tel: and sip: URIs dial; any other data is left alone.
        if (data == null || !("tel".equals(data.getScheme()) || "sip".equals(data.getScheme()))) {
            return;
        }
        String number = data.getSchemeSpecificPart();
        if (TextUtils.isEmpty(number)) {
            LOG.warning("No number to call");
            return;
        }
        // A tel number goes on bare, while a sip address gets its scheme back: "tel:123" gives
        // "123", and "sip:100" gives "sip:100".
        String uri = "sip".equals(data.getScheme()) ? "sip:" + number : number;
        // A call waiting to be forwarded or transferred goes to the number dialled.
        CallUtil calls = CallUtil.getInstance();
        // While a forward or a transfer is pending, the dial actions and the account extra are not
        // used.
        if (calls != null && calls.getRedirectMode() == CallUtil.REDIRECT_FORWARD) {
            Instance.Calls.forwardIncoming(calls.getRedirectState().getRedirectEvent(), uri);
            return;
        }
        if (calls != null && calls.getRedirectMode() == CallUtil.REDIRECT_TRANSFER) {
            Instance.Calls.Conferences.transfer(calls.getRedirectState().getRedirectEvent(), uri);
            new CallTransferDialog().setContent(R.string.call_transferred)
                    .show(getSupportFragmentManager(), CallTransferDialog.class.getSimpleName());
            return;
        }
        String[] actions = intent.getStringArrayExtra(Utils.EXTRA_DIAL_ACTIONS);
        // Only the first dial action counts; with no actions the call is a plain voice call.
        DialAction action = actions == null || actions.length == 0 ? null : DialAction.fromString(actions[0]);
        if (action != null && action.type == DialAction.Type.CallThrough) {
            Instance.Calls.callThrough(intent.getStringExtra(Utils.EXTRA_ACCOUNT_ID), uri);
            return;
        }
        Instance.Calls.place(intent.getStringExtra(Utils.EXTRA_ACCOUNT_ID), uri,
                action != null && action.type == DialAction.Type.VideoCall);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_TAB, mTab);
    }

    @Override
    public HomeActionBarAdapter getHomeActionBarAdapter() {
        return mActionBarAdapter;
    }

    /**
     * The tag must be one of TABS; any other tag finds no tab to select.
     */
    private void selectTab(@NonNull String tag) {
        // Selecting the selected tab again reports nothing and changes nothing.
        mTabs.getTabAt(TABS.indexOf(tag)).select();
    }

    @Nullable
    private static String getTabFromIntent(@NonNull Intent intent) {
        String tab = intent.getStringExtra(EXTRA_TAB);
        // contains(null) is false, so a missing extra falls through to the notification actions. A
        // valid tab extra wins over the action.
        if (TABS.contains(tab)) {
            return tab;
        }
        if (tab != null) {
            LOG.warning("Unknown tab %s", tab);
        }
        if (ACTION_MISSED_CALL.equals(intent.getAction())) {
            return "history";
        }
        if (ACTION_MESSAGE.equals(intent.getAction())) {
            return "messages";
        }
        return null;
    }

    private void showTab(@NonNull String tag) {
        FragmentManager manager = getSupportFragmentManager();
        // Every fragment added under a tab tag is a HomeFragment.
        HomeFragment shown = (HomeFragment) manager.findFragmentByTag(tag);
        FragmentTransaction transaction = manager.beginTransaction();
        // Hides all the other tabs, including any the fragment manager restored.
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof HomeFragment && fragment != shown) {
                transaction.hide(fragment);
            }
        }
        if (shown == null) {
            shown = newTab(tag);
            transaction.add(R.id.fragment_container, shown, tag);
        } else {
            transaction.show(shown);
        }
        // Runs synchronously, so the fragment is already added and shown before mTab changes and
        // the action bar adapter is told. A following lookup by tag also finds it.
        transaction.commitNow();
        mTab = tag;
        // The history shows the missed calls, so they are seen: the count and its notification go.
        if ("history".equals(tag)) {
            SoftphoneGuiContext.instance().missedCount.set(0);
        }
        mActionBarAdapter.onFragmentSelected(shown);
    }

    @NonNull
    private static HomeFragment newTab(@NonNull String tag) {
        switch (tag) {
            case "history":
                return new HistoryFragment();
            case "contacts":
                return new ContactsFragment();
            case "messages":
                return new MessagesFragment();
            case "browser":
                return new BrowserFragment();
            default:
                // Also covers "keypad" itself.
                return new KeypadFragment();
        }
    }

    @Override
    public void onBackPressed() {
        // An open search view takes the back key before any tab does.
        if (mActionBarAdapter.isSearchViewShowing()) {
            mActionBarAdapter.showSearchView(false);
            return;
        }
        // The shown tab goes first, e.g. so the browser can go back in its own history.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof HomeFragment) {
                HomeFragment tab = (HomeFragment) fragment;
                // Only the shown tab is asked; hidden tabs stay added but never get the key.
                if (tab.isSelected() && tab.onBackPressed()) {
                    return;
                }
            }
        }
        super.onBackPressed();
    }
}
