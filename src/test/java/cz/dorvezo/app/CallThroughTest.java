/*
 * Runs a call-through end to end: sign in with the "callthrough" stub profile, open the home
 * screen, then open the detail screen of a web-service contact. Each click on the number's
 * call-through action starts an intent from the detail screen. That intent is handed to the home
 * activity, which then starts a GSM dial of the access number. Finally the test checks that the
 * access number ended up as exactly one address-book contact named after the account.
 */
package cz.dorvezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.cloudsoftphone.InitialActivityBase;
import cz.dorvezo.cloudsoftphone.ProvisioningServer;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.contact.ContactsProvider;
import cz.dorvezo.softphone.contact.ContactDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CallThroughTest {
    @Test
    public void callThroughDialsTheAccessNumberOverGsmAndNamesItInTheAddressBook() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        ContactsProvider.install();
        // The test reports a telephony feature and grants contacts read and write permissions
        // before anything is built.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // The provisioning server reads its profiles from this directory, so the sign-in code
        // below must match a profile file there.
        System.setProperty(ProvisioningServer.DIR_PROPERTY, new File("stubs/provisioning").getAbsolutePath());
        // Clears the static library reference, so state left by an earlier test in the same JVM is
        // not reused.
        Instance.library = null;
        InitialActivityBase login = Robolectric.buildActivity(InitialActivityBase.class).setup().get();
        ((TextView) login.findViewById(cz.dorvezo.cloudsoftphone.R.id.login_code)).setText("callthrough");
        login.findViewById(cz.dorvezo.cloudsoftphone.R.id.login_sign_in).performClick();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // The id "ws1" of source WEB_SERVICE is expected to exist once the callthrough profile is
        // provisioned.
        ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class, new Intent()
                .putExtra(Contact.INTENT_EXTRA_CONTACT, new ContactId(ContactSource.WEB_SERVICE, "ws1"))).setup().get();
        RecyclerView rows = detail.findViewById(R.id.info_listview);

        // Two passes: the second call-through must reuse the access-number contact, which the
        // assertNull on address-book id "2" checks below.
        for (int i = 0; i < 2; i++) {
            // the number's second dial action is the call-through; the request comes back to the home screen
            ((ViewGroup) rows.getChildAt(1).findViewById(R.id.contact_actions)).getChildAt(1).performClick();
            // The detail screen does not dial itself; its started intent is delivered to the home
            // activity as a new intent.
            home.newIntent(shadowOf(detail).getNextStartedActivity());
            Intent gsm = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, gsm.getAction());
            // The dial URI's scheme-specific part is the access number itself.
            assertEquals("+420800123456", gsm.getData().getSchemeSpecificPart());
        }
        // the access number got one contact, with the account's title, which the library read back from the address book
        assertEquals("Demo call-through", Instance.Contacts.get(new ContactId(ContactSource.ADDRESS_BOOK, "1"))
                .get("displayName").asString());
        assertNull(Instance.Contacts.get(new ContactId(ContactSource.ADDRESS_BOOK, "2")));
    }
}
