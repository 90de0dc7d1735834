/*
 * Covers the start path from the login screen, using the stub profiles in stubs/provisioning.
 * `signIn` types a code, presses sign-in and returns the error text if one is visible. The tests
 * check that bad codes are refused and leave the app stopped, that the demo code provisions and
 * leads through the wizard to home, and that an already provisioned start skips the login and goes
 * to the wizard.
 */
package cz.dorvezo.cloudsoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContextInterface;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.wizard.WelcomeWizardActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() {
        System.setProperty(ProvisioningServer.DIR_PROPERTY, new File("stubs/provisioning").getAbsolutePath());
        // Clears the static library reference so each test provisions a fresh library.
        Instance.library = null;
    }

    private static InitialActivityBase launch() {
        return Robolectric.buildActivity(InitialActivityBase.class).setup().get();
    }

    private static String signIn(InitialActivityBase login, String code) {
        ((TextView) login.findViewById(R.id.login_code)).setText(code);
        login.findViewById(R.id.login_sign_in).performClick();
        TextView error = login.findViewById(R.id.login_error);
        // Returns null when the error view is hidden, so callers can compare the result directly
        // with an expected message.
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    @Test
    public void emptyOrUnknownCodeIsRefusedOnScreen() {
        InitialActivityBase login = launch();

        // A code of only spaces counts as empty, not as unknown.
        assertEquals(login.getString(R.string.login_code_empty), signIn(login, "  "));
        assertEquals(login.getString(R.string.login_code_unknown), signIn(login, "nosuchcode"));
        // "../demo" is refused as unknown even though a "demo" profile exists.
        assertEquals(login.getString(R.string.login_code_unknown), signIn(login, "../demo"));
        assertFalse(CloudphoneApplication.instance().isProvisioned());
        assertFalse(Application.isRunning());
        assertFalse(login.isFinishing());
    }

    @Test
    public void exampleCodeProvisionsAndOpensTheWizardThenHome() throws Exception {
        PackageManager packages = CloudphoneApplication.instance().getPackageManager();
        Intent launcher = packages.getLaunchIntentForPackage(CloudphoneApplication.instance().getPackageName());
        // The launcher entry is the login alias, whose target must be InitialActivityBase.
        assertEquals(CloudphoneApplication.ALIAS_LOGIN, launcher.getComponent().getClassName());
        assertEquals(InitialActivityBase.class.getName(),
                packages.getActivityInfo(launcher.getComponent(), 0).targetActivity);
        InitialActivityBase login = Robolectric.buildActivity(InitialActivityBase.class, launcher).setup().get();

        signIn(login, "demo");

        assertTrue(Application.isRunning());
        assertEquals(1, Instance.Registration.getAccountCount());
        assertEquals("demo", CloudphoneContext.instance().provCode.get());
        assertTrue(login.isFinishing());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(WelcomeWizardActivity.class.getName(), next.getComponent().getClassName());

        // Every manifest permission is granted before the wizard is built; the test then expects a
        // single click on next to lead to home.
        shadowOf(CloudphoneApplication.instance()).grantPermissions(
                Permission.getManifestPermissions().toArray(new String[0]));
        WelcomeWizardActivity wizard = Robolectric.buildActivity(WelcomeWizardActivity.class, next).setup().get();
        wizard.findViewById(R.id.next).performClick();
        ComponentName home = shadowOf(wizard).getNextStartedActivity().getComponent();
        // Home is also started through an alias, so the check reads the alias's target activity.
        assertEquals(HomeActivity.class.getName(), packages.getActivityInfo(home, 0).targetActivity);
    }

    @Test
    public void provisionedStartOpensTheWizardThenHomeOnceDone() {
        // Provisions from the demo profile directly, without the login screen, so that launch
        // finds the app already provisioned.
        new CloudphoneContextInterface().setExternalProvisioning(ProvisioningServer.fetch("demo"));

        // Building the login screen alone starts the app and forwards to the wizard.
        InitialActivityBase login = launch();
        assertTrue(Application.isRunning());
        assertEquals(1, Instance.Registration.getAccountCount());
        assertEquals(WelcomeWizardActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        // Marking the wizard done at its current version makes a new wizard forward straight to
        // the home alias.
        GuiContext.instance().wizardDone.set(WelcomeWizardActivity.WIZARD_VERSION);
        shadowOf(CloudphoneApplication.instance()).grantPermissions(
                Permission.getManifestPermissions().toArray(new String[0]));
        WelcomeWizardActivity wizard = Robolectric.buildActivity(WelcomeWizardActivity.class).setup().get();
        assertEquals(WelcomeWizardActivity.ALIAS_HOME,
                shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
    }
}
