/*
 * Robolectric test of the call history tab. setUp signs in with the demo profile; the test then
 * makes two incoming calls and hangs them up, and opens the home screen on the history tab. It
 * checks that rows run newest first, that showing the tab resets the missed count, that search
 * filters rows, and that a row calls back while its details button opens the contact. It also
 * checks that a filter item with a search nothing matches shows the empty view. row flattens a row
 * into a "name | info" string for the assertions.
 */
package cz.dorvezo.softphone.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import cz.dorvezo.cloudsoftphone.InitialActivityBase;
import cz.dorvezo.cloudsoftphone.ProvisioningServer;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.SipNetwork;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {
    @Before
    public void setUp() {
        // Set before the login activity is built, with Instance.library cleared, so the demo
        // sign-in starts from the stub directory and carries no value from an earlier test.
        System.setProperty(ProvisioningServer.DIR_PROPERTY, new File("stubs/provisioning").getAbsolutePath());
        Instance.library = null;
        InitialActivityBase login = Robolectric.buildActivity(InitialActivityBase.class).setup().get();
        ((TextView) login.findViewById(cz.dorvezo.cloudsoftphone.R.id.login_code)).setText("demo");
        login.findViewById(cz.dorvezo.cloudsoftphone.R.id.login_sign_in).performClick();
    }

    /**
     * Builds a fresh row view and keeps only the info text before its first comma, so whatever
     * follows the comma stays out of the assertion; a text with no comma is kept whole.
     */
    private static String row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.history_name)).getText() + " | "
                + ((TextView) row.findViewById(R.id.history_info)).getText().toString().split(",")[0];
    }

    @Test
    public void listsCallsNewestFirstFiltersAndCallsBack() {
        // Runs the work the sign-in posted before any call is made.
        shadowOf(Looper.getMainLooper()).idle();
        // Each call is hung up unanswered, so both count as missed; the 200 number resolves to the
        // demo contact Bob Brown, while 999 shows its bare SIP URI.
        SipNetwork.hangUp(SipNetwork.incomingCall("demo", "sip:200@sip.example.com", null, false));
        SipNetwork.hangUp(SipNetwork.incomingCall("demo", "sip:999@sip.example.com", null, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, (int) SoftphoneGuiContext.instance().missedCount.get());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent().putExtra(HomeActivity.EXTRA_TAB, "history")).setup().get();
        ListView list = home.findViewById(R.id.history_list);
        // The 999 call came last and is listed first; showing the tab drops missedCount from 2 to
        // 0.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("sip:999@sip.example.com | Missed", row(list, 0));
        assertEquals("Bob Brown | Missed", row(list, 1));
        assertEquals(0, (int) SoftphoneGuiContext.instance().missedCount.get());

        // Text set in the action bar's search input filters the list at once, and "bob" leaves
        // only the Bob Brown row.
        home.findViewById(R.id.search_icon).performClick();
        ((TextView) home.getHomeActionBarAdapter().getSearchView().findViewById(R.id.search_input)).setText("bob");
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Utils.ACTION_CALL, call.getAction());
        // getSchemeSpecificPart drops the URI scheme, so the check holds whatever scheme the call
        // intent uses.
        assertEquals("200@sip.example.com", call.getData().getSchemeSpecificPart());
        list.getAdapter().getView(0, null, list).findViewById(R.id.history_details).performClick();
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals("ws2", detail.<ContactId>getParcelableExtra(Contact.INTENT_EXTRA_CONTACT).id);

        home.findViewById(R.id.button_history_filter).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Picks the second item of the filter popup through its listener, then searches "zzz",
        // which no row matches, so the adapter is empty and the empty view shows.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1));
        ((TextView) home.getHomeActionBarAdapter().getSearchView().findViewById(R.id.search_input)).setText("zzz");
        assertTrue(list.getAdapter().isEmpty());
        assertEquals(View.VISIBLE, home.findViewById(R.id.empty).getVisibility());
    }
}
