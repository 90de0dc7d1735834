/*
 * Drives WelcomeWizardActivity under Robolectric to check four things: which pages it shows, how
 * each permission page reacts to the system's answer, that the EULA page must be agreed first, and
 * that a finished wizard sends later launches straight to the home alias. The helpers launch the
 * activity, press Next and drain the main looper, answer the last permission request, list the
 * WizardFragment pages and read the pager's position. setUp resets and restarts the application
 * before every test.
 */
package cz.dorvezo.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.cloudsoftphone.wizard.CloudEulaFragment;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WelcomeWizardActivityTest {

    @Before
    public void setUp() {
        // Cleared so that Application.start sets up the library again for this test.
        Instance.library = null;
        Application.start();
    }

    private static WelcomeWizardActivity launch() {
        // setup runs the activity through create, start and resume, so its pages exist when launch
        // returns.
        return Robolectric.buildActivity(WelcomeWizardActivity.class).setup().get();
    }

    private static void next(WelcomeWizardActivity wizard) {
        wizard.findViewById(R.id.next).performClick();
        // Runs the work the click posted to the main looper before the test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the wizard's last permission request as the system would. */
    private static void answer(WelcomeWizardActivity wizard, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(wizard).getLastRequestedPermission();
        // The array starts as zeros, which equals PERMISSION_GRANTED, so granting only has to
        // grant in the shadow as well. Denying fills every entry with PERMISSION_DENIED.
        int[] results = new int[request.requestedPermissions.length];
        if (grant)
            shadowOf(wizard.getApplication()).grantPermissions(request.requestedPermissions);
        else
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        // The request code and permission names are passed back unchanged, as the system would
        // return them for that request.
        wizard.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Class<?>> pages(WelcomeWizardActivity wizard) {
        List<Class<?>> pages = new ArrayList<>();
        // Only WizardFragment instances count; any other fragments the manager holds are left out.
        for (Fragment fragment : wizard.getSupportFragmentManager().getFragments())
            if (fragment instanceof WizardFragment)
                pages.add(fragment.getClass());
        return pages;
    }

    private static int currentPage(WelcomeWizardActivity wizard) {
        return ((ViewPager) wizard.findViewById(R.id.pager)).getCurrentItem();
    }

    @Test
    public void grantingEveryPermissionOpensHomeAndLaterRunsSkipTheWizard() {
        WelcomeWizardActivity wizard = launch();
        // With default settings the wizard has three pages.
        assertEquals(3, pages(wizard).size());
        // Each round checks that the pager is on the expected page, then presses Next and grants
        // the requested permissions; after the third grant the wizard is done.
        for (int page = 0; page < 3; page++) {
            assertEquals(page, currentPage(wizard));
            next(wizard);
            answer(wizard, true);
        }

        Intent home = shadowOf(wizard).getNextStartedActivity();
        assertEquals(WelcomeWizardActivity.ALIAS_HOME, home.getComponent().getClassName());
        assertTrue(wizard.isFinishing());
        // The second launch below relies on this done flag to go straight home.
        assertTrue(WelcomeWizardActivity.isWizardDone());

        WelcomeWizardActivity again = launch();
        // A relaunch goes home at once and finishes without showing any page.
        assertEquals(WelcomeWizardActivity.ALIAS_HOME, shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void deniedPermissionIsExplainedWithRetryOrSettings() {
        WelcomeWizardActivity wizard = launch();
        // With a rationale available for the microphone, the denial dialog is expected to offer
        // Retry.
        shadowOf(wizard.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        next(wizard);
        answer(wizard, false);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(R.id.description)).getText().toString().contains("Microphone"));
        assertEquals("Retry", ((Button) dialog.findViewById(R.id.right)).getText().toString());
        // The left button closes the dialog and leaves the pager on page 1 with the activity still
        // open.
        dialog.findViewById(R.id.left).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(1, currentPage(wizard));
        assertFalse(wizard.isFinishing());

        // Denied without a rationale: the user chose never to be asked again, only settings can help.
        next(wizard);
        // This denial gets no rationale, so the dialog's right button reads Settings instead of
        // Retry.
        answer(wizard, false);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Settings", ((Button) dialog.findViewById(R.id.right)).getText().toString());
        // Settings opens the app's details screen, and the wizard stays on page 1.
        dialog.findViewById(R.id.right).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(wizard).getNextStartedActivity().getAction());
        assertEquals(1, currentPage(wizard));
    }

    @Test
    public void pagesFollowTheirSettingsAndGrantedPermissions() throws Exception {
        // These settings and the already granted phone-state permission decide which pages appear;
        // the list asserted below is the expected outcome.
        GuiContext.instance().locationPolicy.set("optional");
        // the library's provisioning setting that turns the address-book contact source off
        new Preferences.Key<>("addressBook", true).set(false);
        GuiContext.instance().incomingCallsMode.set("keepAwake");
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Granted beforehand, so no page in the expected list asks for it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Registers an activity that handles the battery optimization settings action in the
        // DEFAULT category, so an intent for that action can be resolved.
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.Battery");
        IntentFilter filter = new IntentFilter(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(settings);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(settings, filter);

        assertEquals(List.of(MicrophonePermissionFragment.class, LocationPermissionFragment.class,
                IgnoreBatteryOptimizationFragment.class), pages(launch()));
    }

    @Test
    public void eulaMustBeAgreedBeforeThePermissionPages() {
        CloudphoneContext context = CloudphoneContext.instance();
        context.provCode.set("demo");
        // %provCode% in the EULA URL is replaced by the provisioning code, giving code=demo in the
        // loaded URL.
        context.eulaUrl.set("https://www.example.com/eula?code=%provCode%");
        WelcomeWizardActivity wizard = launch();

        List<Class<?>> pages = pages(wizard);
        assertEquals(CloudEulaFragment.class, pages.get(0));
        // On the EULA page, the Next button reads Agree.
        assertEquals("Agree", ((Button) wizard.findViewById(R.id.next)).getText().toString());
        android.webkit.WebView web = wizard.findViewById(R.id.eula_web_web);
        assertEquals("https://www.example.com/eula?code=demo", shadowOf(web).getLastLoadedUrl());
        // Back on the EULA page neither leaves the page nor records agreement.
        wizard.onBackPressed();
        assertEquals(0, currentPage(wizard));
        assertFalse(context.eulaAgreed.get());

        // Pressing Agree stores the agreement and moves to the first permission page, where the
        // button reads Next again.
        next(wizard);
        assertTrue(context.eulaAgreed.get());
        assertEquals(1, currentPage(wizard));
        assertEquals("Next", ((Button) wizard.findViewById(R.id.next)).getText().toString());
    }
}
