package cz.dorvezo.softphone.app;

import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import cz.dorvezo.app.Fragment;

/**
 * A tab of the home screen. While it is the shown tab it sets the window's soft input mode, and the
 * home screen offers it the back key first.
 */
public abstract class HomeFragment extends Fragment {

    /**
     * @return the WindowManager.LayoutParams.SOFT_INPUT_* mode the window takes while this tab is
     *         shown
     */
    protected int getSoftInputMode() {
        // The default for every tab; a tab that needs another mode overrides this.
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
    }

    /**
     * @return true when this tab is the one shown to the user
     */
    public boolean isSelected() {
        // A pager marks its current page with the user visible hint; tabs switched by show/hide
        // keep the hint and use hidden instead.
        return isAdded() && !isHidden() && getUserVisibleHint();
    }

    /**
     * @return true when the back key was used here, false to let the home screen handle it
     */
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        applySoftInputMode();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        applySoftInputMode();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        applySoftInputMode();
    }

    private void applySoftInputMode() {
        FragmentActivity activity = getActivity();
        // getActivity() is null before the fragment is attached or after it is detached. Only the
        // shown tab sets the mode, so a hidden tab can't override it.
        if (activity != null && isSelected()) {
            activity.getWindow().setSoftInputMode(getSoftInputMode());
        }
    }
}
