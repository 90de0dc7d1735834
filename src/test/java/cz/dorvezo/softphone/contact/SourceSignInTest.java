/*
 * Robolectric tests of picking a contact source that needs a sign-in. setUp logs in with the code
 * "sources" and opens the home screen on the contacts tab. Each test then picks sources from the
 * filter popup menu and drives the sign-in activity that the choice starts. select finds a menu
 * item by its title and fires its listener; selectOffice365 also builds the started
 * Office365AuthActivity and answers its dialog; awaitNames polls the contact list until rows
 * appear. Every helper reads the shared mHome, so setUp must run first.
 */
package cz.dorvezo.softphone.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.cloudsoftphone.InitialActivityBase;
import cz.dorvezo.cloudsoftphone.ProvisioningServer;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.natives.ShadowWebView;
import cz.dorvezo.softphone.app.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SourceSignInTest {
    /**
     * Built in setUp; all helpers read its views, so it must be set before any test step.
     */
    private HomeActivity mHome;

    /**
     * Builds each adapter row with no view to recycle and reads its android.R.id.text1 label, so
     * the names follow adapter order and the list is empty when the adapter has none.
     */
    private List<String> names() {
        ListView list = mHome.findViewById(R.id.contact_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1)).getText().toString());
        return names;
    }

    /**
     * Opens the filter popup and clicks every item whose title equals source, through the listener
     * the shadow holds; a title that is not in the menu clicks nothing and fails no assertion.
     */
    private void select(String source) {
        mHome.findViewById(R.id.button_contact_filter).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            if (source.contentEquals(menu.getMenu().getItem(i).getTitle()))
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
        }
    }

    /** Selects the Office 365 source in the contacts tab: the sign-in screen it asks for, with its dialog. */
    private Office365AuthActivity selectOffice365(int button) {
        select("Office 365");
        // The source choice only records the intent that starts the sign-in screen. It is checked,
        // then built with setup so its dialog shows, and the caller's button is clicked:
        // BUTTON_NEGATIVE to cancel, BUTTON_POSITIVE to go on.
        Intent signIn = shadowOf(mHome.getApplication()).getNextStartedActivity();
        assertEquals(Office365AuthActivity.class.getName(), signIn.getComponent().getClassName());
        ActivityController<Office365AuthActivity> auth = Robolectric.buildActivity(Office365AuthActivity.class, signIn).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling runs what the click posted, so the caller sees its effects, such as the screen
        // finishing after a cancel.
        shadowOf(Looper.getMainLooper()).idle();
        return auth.get();
    }

    /** Signs in with the profile whose Office 365 and Google sources are on, and opens the contacts tab. */
    @Before
    public void setUp() {
        // Set before the login activity is built, so the sign-in that follows uses the stub
        // directory, resolved against the working directory; Instance.library is cleared so no
        // value from an earlier test carries over.
        System.setProperty(ProvisioningServer.DIR_PROPERTY, new File("stubs/provisioning").getAbsolutePath());
        Instance.library = null;
        InitialActivityBase login = Robolectric.buildActivity(InitialActivityBase.class).setup().get();
        ((TextView) login.findViewById(cz.dorvezo.cloudsoftphone.R.id.login_code)).setText("sources");
        login.findViewById(cz.dorvezo.cloudsoftphone.R.id.login_sign_in).performClick();
        mHome = Robolectric.buildActivity(HomeActivity.class,
                new Intent().putExtra(HomeActivity.EXTRA_TAB, "contacts")).setup().get();
    }

    /**
     * Tries up to 100 times, each time sleeping 50 ms and then idling the main looper, so it waits
     * about 5 seconds at most for rows that need real time to load. It returns the names as they
     * stand then, which is empty if none arrived.
     */
    private List<String> awaitNames() throws InterruptedException {
        for (int i = 0; i < 100 && names().isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return names();
    }

    @Test
    public void office365SignInCancelAndReauthorization() throws InterruptedException {
        // Cancelling finishes the sign-in screen and leaves the contact list empty; going back to
        // Address book makes the next choice of Office 365 a change of source.
        assertTrue(selectOffice365(DialogInterface.BUTTON_NEGATIVE).isFinishing());
        assertEquals(View.VISIBLE, mHome.findViewById(R.id.empty).getVisibility());
        select("Address book");

        Office365AuthActivity auth = selectOffice365(DialogInterface.BUTTON_POSITIVE);
        // perform clicks the "Sign in" link on the page shown, and the assertion needs it to
        // return true; the screen then finishes and the Office 365 contacts load.
        assertTrue(ShadowWebView.perform("Sign in"));
        assertTrue(auth.isFinishing());
        assertEquals(List.of("Dana Dvorak", "Erik Eliot"), awaitNames());

        // an hour on, the access token expires and the user is asked to authorize again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button of the re-authorization dialog starts Office365AuthActivity again,
        // which is read from the application's started-activity queue.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Office365AuthActivity.class.getName(),
                shadowOf(mHome.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void googleSignInHandsTheRedirectCodeBack() throws InterruptedException {
        // The first round cancels and the second signs in. Each round starts from Address book, so
        // choosing Google is always a change of source and starts a new GoogleAuthActivity. After
        // both rounds the list holds just Frank Fisher.
        for (String link : new String[]{"Cancel", "Sign in"}) {
            select("Address book");
            select("Google");
            Intent signIn = shadowOf(mHome.getApplication()).getNextStartedActivity();
            GoogleAuthActivity auth = Robolectric.buildActivity(GoogleAuthActivity.class, signIn).setup().get();
            // Runs the work posted while the activity was set up before the link is clicked.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(ShadowWebView.perform(link));
            assertTrue(auth.isFinishing());
        }
        assertEquals(List.of("Frank Fisher"), awaitNames());
    }
}
