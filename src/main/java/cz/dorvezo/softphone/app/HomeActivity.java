package cz.dorvezo.softphone.app;

import androidx.fragment.app.Fragment;

/**
 * The home screen holding the app's tabs ({@link HomeFragment}s).
 */
public class HomeActivity extends SoftphoneActivity {

    @Override
    public void onBackPressed() {
        // The shown tab goes first, e.g. so the browser can go back in its own history.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof HomeFragment) {
                HomeFragment tab = (HomeFragment) fragment;
                if (tab.isSelected() && tab.onBackPressed()) {
                    return;
                }
            }
        }
        super.onBackPressed();
    }
}
