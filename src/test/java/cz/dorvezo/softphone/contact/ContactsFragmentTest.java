/*
 * Checks the contacts tab of the home screen after signing in with a profile code. names reads the
 * display names by asking the adapter for a fresh view for each position, so it sees the adapter's
 * current content without laying the list out. One test searches, opens a contact's detail and
 * switches the source to the address book. The other reports a service user's number through
 * SipNetwork and selects the smart contacts filter.
 */
package cz.dorvezo.softphone.contact;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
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
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.softphone.app.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactsFragmentTest {
    /**
     * Set by signIn, which each test calls first.
     */
    private HomeActivity mHome;

    /** Signs in with a profile of stubs/provisioning and opens the contacts tab. */
    private void signIn(String code) {
        System.setProperty(ProvisioningServer.DIR_PROPERTY, new File("stubs/provisioning").getAbsolutePath());
        Instance.library = null;
        InitialActivityBase login = Robolectric.buildActivity(InitialActivityBase.class).setup().get();
        ((TextView) login.findViewById(cz.dorvezo.cloudsoftphone.R.id.login_code)).setText(code);
        login.findViewById(cz.dorvezo.cloudsoftphone.R.id.login_sign_in).performClick();
        // The "contacts" tab extra opens the home screen on the contacts list that the lookups
        // below use.
        mHome = Robolectric.buildActivity(HomeActivity.class,
                new Intent().putExtra(HomeActivity.EXTRA_TAB, "contacts")).setup().get();
    }

    private List<String> names() {
        ListView list = mHome.findViewById(R.id.contact_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a new row each time, so rows off screen
            // are read too.
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        }
        return names;
    }

    @Test
    public void listsSearchesAndSwitchesTheSource() {
        // the example profile's web service book holds three contacts
        signIn("demo");
        assertEquals(List.of("Alice Adams", "Bob Brown", "Carol Clark"), names());
        ListView list = mHome.findViewById(R.id.contact_list);

        mHome.findViewById(R.id.search_icon).performClick();
        TextView search = mHome.getHomeActionBarAdapter().getSearchView().findViewById(R.id.search_input);
        // The list is filtered as the text changes: "car" leaves one name.
        search.setText("car");
        assertEquals(List.of("Carol Clark"), names());
        search.setText("zzz");
        // A search that matches nothing shows the empty view.
        assertEquals(View.VISIBLE, mHome.findViewById(R.id.empty).getVisibility());
        // Clearing the search brings back all three rows before the row click below.
        search.setText("");

        // The row built for position 1 handles its own click, which opens the detail of the second
        // contact, id ws2.
        list.getAdapter().getView(1, null, list).performClick();
        Intent detail = shadowOf(mHome).getNextStartedActivity();
        assertEquals(ContactDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("ws2", detail.<ContactId>getParcelableExtra(Contact.INTENT_EXTRA_CONTACT).id);

        TextView filter = mHome.findViewById(R.id.button_contact_filter);
        assertEquals("Web service", filter.getText().toString());
        filter.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The shadow does not display the popup, so its listener is called directly with item 0,
        // the address book.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        assertEquals(ContactSource.ADDRESS_BOOK.getLabel(), filter.getText().toString());
        // The device's address book holds no contacts in this run, so the list is empty.
        assertEquals(List.of(), names());
    }

    @Test
    public void smartContactsAreTheContactsWithNumbersOfTheServiceUsers() {
        signIn("smart");
        // Marks this number as one of a service user; the smart filter then keeps only contacts
        // with it.
        SipNetwork.smartContacts("+420444555666");

        mHome.findViewById(R.id.button_contact_filter).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Smart contacts is the last item of the filter menu.
        MenuItem smart = menu.getMenu().getItem(menu.getMenu().size() - 1);
        assertEquals("Smart contacts", smart.getTitle().toString());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(smart);
        assertEquals(List.of("Alice Adams"), names());
    }
}
