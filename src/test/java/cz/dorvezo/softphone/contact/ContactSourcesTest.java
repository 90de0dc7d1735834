/*
 * Checks the contact sources screen and the address book sync to the app's account. Each test
 * starts with a ContactsProvider holding one device contact, contacts permissions granted, the
 * static insert task slot cleared, and a sign-in with the code "sources". The first test drags a
 * row by its handle with synthetic touch events, switches sources off and on, and saves. It checks
 * the resulting source order, that the device contact is found only while the address book is a
 * source, and that it is written to the app's account. The second checks that a rejected batch
 * leaves later contacts written.
 */
package cz.dorvezo.softphone.contact;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.cloudsoftphone.InitialActivityBase;
import cz.dorvezo.cloudsoftphone.ProvisioningServer;
import cz.dorvezo.forms.activity.ContactSourcesActivity;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.settings.DraggableViewHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ContactSourcesTest {
    /**
     * Account type of the raw contacts the app writes; both accountRows and AccountManager are
     * queried with it.
     */
    private static final String ACCOUNT_TYPE = "cz.dorvezo.cloudsoftphone.account";
    /**
     * The single device contact as the app addresses it: address book source, id 1, the first row
     * install creates.
     */
    private static final ContactId DANA = new ContactId(ContactSource.ADDRESS_BOOK, "1");
    /**
     * setUp installs the one-contact book; the second test replaces it with a larger one.
     */
    private ContactsProvider mDevice;

    /** The device's address book holds one contact; signs in with the profile whose Office 365 and Google sources are on. */
    @Before
    public void setUp() {
        System.setProperty(ProvisioningServer.DIR_PROPERTY, new File("stubs/provisioning").getAbsolutePath());
        Instance.library = null;
        // as in a new process: no insert task of an earlier test holds the slot
        ReflectionHelpers.setStaticField(ContactInsertTask.class, "sInstance", null);
        mDevice = ContactsProvider.install("Dana Novak", "+420777111222");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS);
        InitialActivityBase login = Robolectric.buildActivity(InitialActivityBase.class).setup().get();
        ((TextView) login.findViewById(cz.dorvezo.cloudsoftphone.R.id.login_code)).setText("sources");
        login.findViewById(cz.dorvezo.cloudsoftphone.R.id.login_sign_in).performClick();
    }

    private static RecyclerView open() {
        ContactSourcesActivity screen = Robolectric.buildActivity(ContactSourcesActivity.class).setup().get();
        // The screen's content view holds the RecyclerView as its first child.
        return (RecyclerView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static DraggableViewHolder row(RecyclerView list, int position) {
        // Returns null for positions not laid out, so only on-screen rows can be used.
        return (DraggableViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    private static void touch(RecyclerView list, int action, View handle, float y) {
        // The handle's centre in list coordinates: the row's left, plus the handle's left inside
        // the row, plus half the handle's width.
        float x = ((View) handle.getParent()).getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        // Down time, event time and meta state are 0; only the action and position matter here.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void save(RecyclerView list) {
        ((ViewGroup) list.findViewHolderForAdapterPosition(5).itemView).getChildAt(1).performClick();
    }

    @Test
    public void sourcesAreOrderedAndSwitchedThenTheAddressBookIsReadAndWrittenToTheAppsAccount() throws Exception {
        assertEquals("Dana Novak", Instance.Contacts.get(DANA).get("displayName").asString());
        RecyclerView list = open();
        // Row 1 shows this text before any change.
        assertEquals("Configuration needed", row(list, 1).descriptionView.getText().toString());
        // Google's handle dragged above the address book
        View handle = row(list, 4).handleView;
        float y = row(list, 4).itemView.getTop() + 10;
        touch(list, MotionEvent.ACTION_DOWN, handle, y);
        // the list takes the gesture over at the first move; the second drags the row above the top one
        touch(list, MotionEvent.ACTION_MOVE, handle, y);
        touch(list, MotionEvent.ACTION_MOVE, handle, 1);
        touch(list, MotionEvent.ACTION_UP, handle, 1);
        // A second of looper time lets the dropped row settle before its new neighbour is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After the drag, row 1 is the address book. Clicking it turns it off, leaving Google then
        // Office 365 as the saved sources.
        row(list, 1).itemView.performClick();
        save(list);
        assertArrayEquals(new ContactSource[]{ContactSource.GOOGLE, ContactSource.OFFICE365}, Instance.Contacts.getSources());
        // With the address book off, its contact is no longer found.
        assertNull(Instance.Contacts.get(DANA));

        list = open();
        assertEquals("Google", row(list, 0).titleView.getText().toString());
        // After reopening, Google is first and the address book, now row 1, is unchecked; the
        // click below turns it back on.
        assertFalse(row(list, 1).checkView.isChecked());
        row(list, 1).itemView.performClick();
        save(list);
        // the permission to write is answered on the main thread, then the task writes in the background
        for (int i = 0; i < 500 && mDevice.accountRows(ACCOUNT_TYPE).isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("Dana Novak", Instance.Contacts.get(DANA).get("displayName").asString());
        assertEquals(1, AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType(ACCOUNT_TYPE).length);
        // One row per phone: name, number, and a label that repeats the number.
        assertEquals(String.format("Dana Novak: +420777111222 (Cloud Softphone call +420777111222)%n"), mDevice.accountRows(ACCOUNT_TYPE));
    }

    @Test
    public void aFailedBatchIsNotAppliedAgainWithEveryLaterContact() throws Exception {
        // 70 contacts: the first batch (63 of them) fails on the first one's number, the rest go in a second
        String[] book = new String[140];
        for (int i = 0; i < 70; i++) {
            book[2 * i] = "Contact " + (100 + i);
            // The numbers run from +420777000100 to +420777000169.
            book[2 * i + 1] = "+420777000" + (100 + i);
        }
        mDevice = ContactsProvider.install(book);
        mDevice.rejectedNumber = "+420777000100";
        // Cleared so maybeStartContactSync starts a new task over the new provider.
        ReflectionHelpers.setStaticField(ContactInsertTask.class, "sInstance", null);
        ContactInsertUtil.maybeStartContactSync();
        shadowOf(Looper.getMainLooper()).idle();
        // The task started above is read back from the slot so its status can be polled.
        AsyncTask<?, ?, ?> task = ReflectionHelpers.getStaticField(ContactInsertTask.class, "sInstance");
        // Up to 3000 rounds of 10 ms, about 30 seconds, until the task reports FINISHED.
        for (int i = 0; i < 3000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Contact 169 is the last one, so its row shows the second batch went in after the first
        // one failed.
        assertTrue(mDevice.accountRows(ACCOUNT_TYPE).contains("Contact 169: +420777000169"));
    }
}
