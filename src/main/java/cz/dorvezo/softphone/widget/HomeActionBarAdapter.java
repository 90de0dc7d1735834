/*
 * Manages the home screen's toolbar controls: the search button, the history and contact filter
 * buttons, and a full-size SearchView laid over the toolbar inside its parent FrameLayout.
 * onFragmentSelected clears the previous tab's controls, shows the new tab's, and makes the
 * selected HistoryFragment or ContactsFragment the SearchView's listener. Showing search hides the
 * toolbar and starts input. Hiding it, including through the SearchView's back press, clears the
 * query and brings the toolbar back.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import cz.dorvezo.app.Fragment;
import cz.dorvezo.contact.ContactFilterHandler;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.softphone.contact.ContactsFragment;
import cz.dorvezo.softphone.history.HistoryFragment;
import cz.dorvezo.softphone.util.CheatSheet;

import lombok.NonNull;

public class HomeActionBarAdapter implements SearchView.BackPressListener,
        GuiContext.OnKeyChanged
{
    private View mSearchButton;
    private TextView mHistoryFilter;
    private TextView mContactFilter;
    private SearchView mSearchView;
    private Toolbar mToolbar;
    private FrameLayout mToolbarFrame;
    private Fragment mFragment;
    private boolean mSearchViewShowing = false;

    public SearchView getSearchView() {
        return mSearchView;
    }

    public interface HomeActionBarActivity {
        HomeActionBarAdapter getHomeActionBarAdapter();
    }

    public HomeActionBarAdapter(Context context, Toolbar toolbar){
        mToolbar = toolbar;
        // The toolbar's parent must be a FrameLayout, so that the search view added to it below
        // overlaps the toolbar instead of sitting beside it.
        mToolbarFrame = (FrameLayout)toolbar.getParent();
        mSearchButton = toolbar.findViewById(R.id.search_icon);
        mSearchButton.setOnClickListener((v)-> showSearchView(true));
        mSearchView = new SearchView(context);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        mSearchView.setLayoutParams(layoutParams);
        // It starts GONE; after the first show or hide it toggles between VISIBLE and INVISIBLE.
        mSearchView.setVisibility(View.GONE);
        mToolbarFrame.addView(mSearchView);
        mSearchView.setBackPressListener(this);
        mHistoryFilter = toolbar.findViewById(R.id.button_history_filter);
        mContactFilter = toolbar.findViewById(R.id.button_contact_filter);

        CheatSheet.setup(mContactFilter);
        CheatSheet.setup(mHistoryFilter);
    }

    public boolean isSearchViewShowing() {
        return mSearchViewShowing;
    }

    @Override
    public void onKeyChanged(Preferences.Key<?> key) {
        GuiContext.instance();
    }

    public void showSearchView(boolean visible){
        mSearchView.setVisibility(visible ? View.VISIBLE:View.INVISIBLE);
        // The toolbar is made INVISIBLE, not GONE, so it keeps its layout space while search is
        // open.
        mToolbar.setVisibility(visible ? View.INVISIBLE:View.VISIBLE);
        if (visible)
            mSearchView.startInput();
        else
            mSearchView.clear();

        mSearchViewShowing = visible;
    }

    public void onFragmentSelected(@NonNull Fragment newFragment)
    {
        if (newFragment == null)
            throw new NullPointerException("newFragment");

        // Reselecting the same fragment changes nothing, so an open search stays open.
        if (mFragment == newFragment)
            return;

        // On the first selection there are no earlier controls to clear.
        if (mFragment != null)
            clearLastTabControls(newFragment);

        mFragment = newFragment;
        showTabControls();
    }


    /**
     * The argument is the newly selected fragment; mFragment still refers to the one being
     * cleared.
     */
    private void clearLastTabControls(@NonNull Fragment fragment) {

        if (fragment == null)
            throw new NullPointerException("newFragment");

        if (mFragment instanceof HistoryFragment) {
            showSearchView(false);
            mSearchView.setSearchViewListener(null);
            mHistoryFilter.setVisibility(View.GONE);
            // The search button stays visible when switching between history and contacts, because
            // showTabControls shows it again for either tab.
            if (!(fragment instanceof ContactsFragment)) {
                mSearchButton.setVisibility(View.GONE);
            }
        } else if (mFragment instanceof ContactsFragment) {
            showSearchView(false);
            mSearchView.setSearchViewListener(null);
            if (!(fragment instanceof HistoryFragment))
                mSearchButton.setVisibility(View.GONE);
            mContactFilter.setVisibility(View.GONE);
        }
    }

    private void showTabControls() {

        if (mFragment instanceof HistoryFragment) {
            mSearchButton.setVisibility(View.VISIBLE);
            mHistoryFilter.setVisibility(View.VISIBLE);
            // The fragments themselves act as search listeners; detaching them in
            // clearLastTabControls stops queries from reaching a tab that is no longer selected.
            mSearchView.setSearchViewListener((HistoryFragment)mFragment);
        }
        else if (mFragment instanceof ContactsFragment) {
            mSearchButton.setVisibility(View.VISIBLE);
            // The contact filter appears only when there is more than one contact source.
            if (ContactFilterHandler.isMultipleContactSources())
                mContactFilter.setVisibility(View.VISIBLE);

            mSearchView.setSearchViewListener((ContactsFragment)mFragment);
        }
    }

    public TextView getContactFilter() {
        return mContactFilter;
    }

    public TextView getHistoryFilterTextView() {
        return mHistoryFilter;
    }

    @Override
    public void onBackPressed() {
        // Back from the search view closes search and clears its input.
        showSearchView(false);
    }
}
