/*
 * Drives HomeActivity under Robolectric to check its five tabs: which fragment each tab shows,
 * which toolbar controls appear with it, and which tab an incoming intent selects. The shown
 * helper finds the one selected HomeFragment, so each switch can be checked by the fragment's
 * type. The library instance is cleared and the application started before every test.
 */
package cz.dorvezo.softphone.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.contact.ContactsFragment;
import cz.dorvezo.softphone.history.HistoryFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Before
    public void setUp() {
        Instance.library = null;
        Application.start();
    }

    /**
     * Returns the only HomeFragment reporting isSelected, or null when none is; the assertNull
     * fails the test as soon as two fragments claim to be selected at once.
     */
    private static HomeFragment shown(HomeActivity home) {
        HomeFragment shown = null;
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof HomeFragment && ((HomeFragment) fragment).isSelected()) {
                assertNull(shown);
                shown = (HomeFragment) fragment;
            }
        }
        return shown;
    }

    @Test
    public void opensWithItsTabsAndSwitchesBetweenThem() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TabLayout tabs = home.findViewById(R.id.tabs);
        // The keypad is the first tab, with its number field empty, and the search icon stays
        // hidden while it is shown.
        assertEquals(5, tabs.getTabCount());
        assertEquals("Keypad", tabs.getTabAt(0).getText().toString());
        assertEquals("No number entered", ((TextView) home.findViewById(R.id.keypad_number)).getHint().toString());
        View search = home.findViewById(R.id.search_icon);
        assertEquals(View.GONE, search.getVisibility());

        // Selecting history shows both the search icon and the history filter button; moving to
        // contacts hides the filter again.
        tabs.getTabAt(1).select();
        assertTrue(shown(home) instanceof HistoryFragment);
        assertEquals(View.VISIBLE, search.getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.button_history_filter).getVisibility());

        tabs.getTabAt(2).select();
        assertTrue(shown(home) instanceof ContactsFragment);
        assertEquals(View.GONE, home.findViewById(R.id.button_history_filter).getVisibility());

        // Visits the remaining tabs, here indices 3 and 4 of 5. The looper drain lets the fragment
        // transaction commit before isVisible is checked.
        for (int i = 3; i < tabs.getTabCount(); i++) {
            tabs.getTabAt(i).select();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(shown(home).isVisible());
        }
        // Search is hidden again on the last tab. The fragment manager then holds five fragments,
        // one per tab.
        assertEquals(View.GONE, search.getVisibility());
        assertEquals(5, home.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void intentsOpenTheTabTheyName() {
        // The EXTRA_TAB value "contacts" selects the contacts tab at start-up.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class,
                new Intent().putExtra(HomeActivity.EXTRA_TAB, "contacts")).setup();
        HomeActivity home = controller.get();
        assertTrue(shown(home) instanceof ContactsFragment);

        // newIntent delivers the action to the running activity, which then shows history, and the
        // tab strip follows to position 1.
        controller.newIntent(new Intent("cz.dorvezo.softphone.MISSED_CALL"));
        assertTrue(shown(home) instanceof HistoryFragment);
        assertEquals(1, ((TabLayout) home.findViewById(R.id.tabs)).getSelectedTabPosition());

        // The selection outlives a recreate: the new instance still shows history.
        controller.recreate();
        assertTrue(shown(controller.get()) instanceof HistoryFragment);
    }
}
