/*
 * Exercises the contact detail screen after signing in through the login activity with the profile
 * code "demo". Each test opens the screen either with a contact id or with only a display name and
 * number. It then checks the rows shown and the intents started from the rows and toolbar menu:
 * calling, messaging, inviting, adding an unknown number, and editing and deleting an address book
 * contact. Started activities are read from the Robolectric shadow, so no other screen really
 * opens.
 */
package cz.dorvezo.softphone.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.cloudsoftphone.InitialActivityBase;
import cz.dorvezo.cloudsoftphone.ProvisioningServer;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.forms.activity.InviteFriendsActivity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.softphone.app.DetailActivity;
import cz.dorvezo.softphone.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ContactDetailActivityTest {
    @Before
    public void setUp() {
        // Set before the login activity is built, so the sign-in below runs with this directory in
        // place.
        System.setProperty(ProvisioningServer.DIR_PROPERTY, new File("stubs/provisioning").getAbsolutePath());
        Instance.library = null;
        InitialActivityBase login = Robolectric.buildActivity(InitialActivityBase.class).setup().get();
        ((TextView) login.findViewById(cz.dorvezo.cloudsoftphone.R.id.login_code)).setText("demo");
        // The web service contact ids the tests open, such as ws1, are the ones this sign-in makes
        // available.
        login.findViewById(cz.dorvezo.cloudsoftphone.R.id.login_sign_in).performClick();
    }

    private static ContactDetailActivity open(Intent intent) {
        // setup takes the activity through create, start and resume, so its rows and toolbar menu
        // exist when this returns.
        return Robolectric.buildActivity(ContactDetailActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheContactAndCallsOrMessagesItsNumbers() {
        ContactDetailActivity detail = open(new Intent().putExtra(Contact.INTENT_EXTRA_CONTACT,
                new ContactId(ContactSource.WEB_SERVICE, "ws1")));
        RecyclerView rows = detail.findViewById(R.id.info_listview);
        // Row 0 is the name header and row 1 the first phone number.
        assertEquals("Alice Adams", ((TextView) rows.getChildAt(0).findViewById(R.id.contact_name)).getText().toString());
        assertEquals("+420111222333", ((TextView) rows.getChildAt(1).findViewById(R.id.txt_phone)).getText().toString());

        rows.getChildAt(1).performClick();
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(Utils.ACTION_CALL, call.getAction());
        // The plus sign is percent-encoded as %2B in the tel: data string.
        assertEquals("tel:%2B420111222333", call.getDataString());
        // the second number's row offers the profile's dial actions: call, video call, message
        ViewGroup actions = rows.getChildAt(2).findViewById(R.id.contact_actions);
        // Child 2 is the message action. The intent it starts carries "Message" as the first of
        // its dial actions.
        actions.getChildAt(2).performClick();
        call = shadowOf(detail).getNextStartedActivity();
        assertEquals("Message", call.getStringArrayExtra(Utils.EXTRA_DIAL_ACTIONS)[0]);

        MenuItem invite = detail.getToolbar().getMenu().findItem(DetailActivity.MENU_INVITE);
        detail.onMenuItemClick(invite);
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(InviteFriendsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("+420111222333", next.getStringExtra(InviteFriendsActivity.PHONE_NUMBER));
        // A web service contact gets no edit item. The address book test below shows the item
        // where it is offered.
        assertNull(detail.getToolbar().getMenu().findItem(DetailActivity.MENU_EDIT));
    }

    @Test
    public void numberNotInTheBookOffersToAddIt() {
        // Without a contact id, the screen is built from a display name and URI alone, and its
        // toolbar offers to add the number.
        ContactDetailActivity detail = open(new Intent().putExtra(Contact.INTENT_EXTRA_DISPLAY_NAME, "555 123")
                .putExtra(Contact.INTENT_EXTRA_URI, "555123"));
        detail.onMenuItemClick(detail.getToolbar().getMenu().findItem(DetailActivity.MENU_ADD));
        // Adding is started for a result, so the shadow keeps the request code with the intent.
        ShadowActivity.IntentForResult add = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(ContactsContract.Intents.Insert.ACTION, add.intent.getAction());
        assertEquals(DetailActivity.REQUEST_ADD, add.requestCode);

        // An id the web service does not know makes the screen finish itself as soon as it is set
        // up.
        assertTrue(open(new Intent().putExtra(Contact.INTENT_EXTRA_CONTACT,
                new ContactId(ContactSource.WEB_SERVICE, "gone"))).isFinishing());
    }

    @Test
    public void addressBookContactIsEditedInTheSystemEditorAndDeleted() {
        // An ADDRESS_BOOK contact with id 7 is provisioned, so its edit and delete target the
        // system contact URI built below.
        Instance.Settings.provision(Xml.parse(new ByteArrayInputStream(("<provisioning><contact source=\"ADDRESS_BOOK\" id=\"7\">"
                + "<displayName>Dan Dale</displayName><entry type=\"tel\" uri=\"555\"/></contact></provisioning>").getBytes(StandardCharsets.UTF_8))));
        ContactDetailActivity detail = open(new Intent().putExtra(Contact.INTENT_EXTRA_CONTACT,
                new ContactId(ContactSource.ADDRESS_BOOK, "7")));
        // The contacts authority followed by contacts/7, matching the id provisioned above.
        Uri contact = Uri.parse("content://com.android.contacts/contacts/7");

        detail.onMenuItemClick(detail.getToolbar().getMenu().findItem(DetailActivity.MENU_EDIT));
        ShadowActivity.IntentForResult edit = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_EDIT, edit.intent.getAction());
        assertEquals(contact, edit.intent.getData());
        assertEquals(DetailActivity.REQUEST_EDIT, edit.requestCode);

        detail.onMenuItemClick(detail.getToolbar().getMenu().findItem(DetailActivity.MENU_DELETE));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The shadow content resolver records each deleted URI; the first must be the system
        // contact.
        assertEquals(contact, shadowOf(detail.getContentResolver()).getDeletedUris().get(0));
        assertTrue(detail.isFinishing());
    }
}
