/*
 * Exercises the cloud jobs against profiles written as XML files into a per-test temporary folder,
 * which the provisioning server reads through a system property. Sign-in goes through the login
 * screen, and link commands go through UrlCommandActivity. Work posted to the main looper runs
 * only when `idle` advances it. Theme tests also start a local HTTP server, which `tearDown`
 * stops.
 */
package cz.dorvezo.cloudsoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.forms.action.ReprovisionAction;
import cz.dorvezo.forms.activity.ResetActivity;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.safetynet.SafetyNetVerificationFailedActivity;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.wizard.WelcomeWizardActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The cloud jobs: URL commands, reprovisioning, reset, theme download, device-integrity gate. */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {
    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards, so profiles never leak
     * between tests.
     */
    @Rule
    public TemporaryFolder mProfiles = new TemporaryFolder();
    /**
     * Set only by the theme tests; it stays null otherwise, hence the null check in tearDown.
     */
    private HttpServer mServer;

    @Before
    public void setUp() throws IOException {
        System.setProperty(ProvisioningServer.DIR_PROPERTY, mProfiles.getRoot().getAbsolutePath());
        Instance.library = null;
        // Every test starts with a "demo" profile that has empty settings and one account.
        profile("demo", "", 1);
    }

    @After
    public void tearDown() {
        // Clears the property so later test classes do not point at the folder JUnit just deleted.
        System.clearProperty(ProvisioningServer.DIR_PROPERTY);
        if (mServer != null)
            mServer.stop(0);
    }

    /** Writes the server's profile of the code: the settings given and that many accounts. */
    private void profile(String code, String settings, int accounts) throws IOException {
        // For example, profile("demo", "", 1) writes `<provisioning><settings></settings><account
        // id="a0"><username>u0</username></account></provisioning>` to demo.xml. Writing again
        // replaces the file's contents.
        StringBuilder xml = new StringBuilder("<provisioning><settings>" + settings + "</settings>");
        for (int i = 0; i < accounts; i++)
            xml.append("<account id=\"a").append(i).append("\"><username>u").append(i).append("</username></account>");
        Files.write(new File(mProfiles.getRoot(), code + ".xml").toPath(), (xml + "</provisioning>").getBytes());
    }

    private static InitialActivityBase signIn(String code) {
        InitialActivityBase login = Robolectric.buildActivity(InitialActivityBase.class).setup().get();
        ((TextView) login.findViewById(R.id.login_code)).setText(code);
        login.findViewById(R.id.login_sign_in).performClick();
        return login;
    }

    private static Intent link(String uri) {
        // Clearing earlier starts first means the intent returned below is only one this command
        // caused, or null when it started nothing.
        shadowOf(CloudphoneApplication.instance()).clearNextStartedActivities();
        Activity command = Robolectric.buildActivity(UrlCommandActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup().get();
        // UrlCommandActivity is expected to finish itself during setup whatever the command.
        assertTrue(command.isFinishing());
        // A zero duration runs only main-looper tasks that are already due, such as work the
        // command posted.
        idle(Duration.ZERO);
        return shadowOf(command).getNextStartedActivity();
    }

    private static void idle(Duration duration) {
        // Advances the paused main looper's clock by the duration and runs every task that falls
        // due within it.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    @Test
    public void linkCommandsShowTabsAndAreIgnoredWhenUnknownOrUnprovisioned() {
        // The manifest must route this scheme to UrlCommandActivity, or the links below would
        // never reach it.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("cloudsoftphone:history"));
        assertEquals(UrlCommandActivity.class.getName(), CloudphoneApplication.instance().getPackageManager()
                .resolveActivity(view, 0).activityInfo.name);
        // Before any sign-in, a known command starts nothing and does not start the app.
        assertNull(link("cloudsoftphone:history"));
        assertFalse(Application.isRunning());

        signIn("demo");
        Intent tab = link("cloudsoftphone:?_cmd=app%3A%2F%2Fhistory");
        assertEquals(WelcomeWizardActivity.ALIAS_HOME, tab.getComponent().getClassName());
        assertEquals("history", tab.getStringExtra(HomeActivity.EXTRA_TAB));
        // An unknown command and the payload "100%25" (which decodes to "100%") are both ignored
        // and start nothing.
        assertNull(link("cloudsoftphone://nonsense"));
        assertNull(link("cloudsoftphone:100%25"));
    }

    @Test
    public void reprovisioningAppliesTheChangedProfileAndKeepsTheOldOneWhenTheCodeIsGone() throws IOException {
        signIn("demo");
        // The demo profile is rewritten with a support email and two accounts before
        // reprovisioning, so both changes can be seen.
        profile("demo", "<supportEmail>help@example.com</supportEmail>", 2);
        link("cloudsoftphone:reprovision");
        assertEquals(2, Instance.Registration.getAccountCount());
        assertEquals("help@example.com", GuiContext.instance().supportEmail.get());
        assertEquals(CloudphoneApplication.instance().getString(R.string.reprovisioning_success),
                ShadowToast.getTextOfLatestToast());

        // Deleting the file makes the code unknown to the server, so the next reprovision has no
        // profile to fetch.
        assertTrue(new File(mProfiles.getRoot(), "demo.xml").delete());
        new ReprovisionAction().perform();
        idle(Duration.ZERO);
        assertEquals(CloudphoneApplication.instance().getString(R.string.reprovisioning_fail),
                ShadowToast.getTextOfLatestToast());
        // After the failed reprovision, the account count and support email from the last
        // successful profile are still in place.
        assertEquals(2, Instance.Registration.getAccountCount());
        assertEquals("help@example.com", GuiContext.instance().supportEmail.get());
    }

    @Test
    public void resetForgetsEverythingAndOpensTheLoginForASecondLogin() {
        signIn("demo");
        // The reset link opens ResetActivity instead of resetting directly.
        Intent reset = link("cloudsoftphone:reset");
        assertEquals(ResetActivity.class.getName(), reset.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(ResetActivity.class, reset).setup().get();
        // Runs the reset work that ResetActivity posted, which ends by starting the login alias.
        idle(Duration.ZERO);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(CloudphoneApplication.ALIAS_LOGIN, next.getComponent().getClassName());
        assertFalse(CloudphoneApplication.instance().isProvisioned());
        assertFalse(Application.isRunning());

        InitialActivityBase login = Robolectric.buildActivity(InitialActivityBase.class, next).setup().get();
        // The login screen stays open because nothing is provisioned any more.
        assertFalse(login.isFinishing());
        assertEquals(0, Instance.Registration.getAccountCount());

        // Signing in again with the same code rebuilds one account from the profile.
        signIn("demo");
        assertTrue(Application.isRunning());
        assertEquals(1, Instance.Registration.getAccountCount());
        assertEquals("demo", CloudphoneContext.instance().provCode.get());
    }

    /** Signs in with a profile whose theme is at the path of a local server; returns once the wizard opens. */
    private Intent signInWithTheme(String path) throws Exception {
        // Builds an in-memory zip with a single theme.json entry that overrides one string.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("theme.json"));
            zip.write("{\"strings\":{\"browser_tab_url\":\"https://theme.example/\"}}".getBytes());
        }
        // Port 0 picks a free port, which the profile's themeUrl is then built from.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/theme.zip", exchange -> {
            exchange.sendResponseHeaders(200, bytes.size());
            try (OutputStream out = exchange.getResponseBody()) {
                bytes.writeTo(out);
            }
        });
        mServer.start();
        // Only "/theme.zip" has a handler, so any other path gets the HTTP server's 404 answer.
        profile("themed", "<themeUrl>http://127.0.0.1:" + mServer.getAddress().getPort() + path + "</themeUrl>", 1);
        InitialActivityBase login = signIn("themed");
        long deadline = System.currentTimeMillis() + 10000;
        // The download runs off the main thread. Sleeping gives it time, and idling runs whatever
        // it posted, until the login screen finishes or 10 seconds pass.
        while (!login.isFinishing()) {
            assertTrue("no answer from the theme download", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            idle(Duration.ZERO);
        }
        return shadowOf(login).getNextStartedActivity();
    }

    @Test
    public void downloadedThemeIsApplied() throws Exception {
        assertEquals(WelcomeWizardActivity.class.getName(), signInWithTheme("/theme.zip").getComponent().getClassName());
        assertEquals("https://theme.example/", Theme.getString("@browser_tab_url"));
    }

    @Test
    public void missingThemeLeavesTheShippedOne() throws Exception {
        // A failed download still lets sign-in continue to the wizard.
        assertEquals(WelcomeWizardActivity.class.getName(), signInWithTheme("/missing.zip").getComponent().getClassName());
        // the shipped theme's (src/main/assets/theme.json)
        assertEquals("http://localhost:8000/", Theme.getString("@browser_tab_url"));
    }

    @Test
    public void integrityCheckWithoutPlayServicesClosesTheAppOnlyWhenAsked() throws IOException {
        signIn("demo");
        Activity wizard = Robolectric.buildActivity(WelcomeWizardActivity.class).setup().get();
        // With the demo profile, which does not request detectJailbreak, the wizard is still open
        // after 2 seconds of looper time.
        idle(Duration.ofSeconds(2));
        assertFalse(wizard.isFinishing());
        assertTrue(Application.isRunning());

        profile("strict", "<detectJailbreak>1</detectJailbreak>", 1);
        // Resetting the context and running the terminator stops the app, so the next sign-in
        // provisions the strict profile from scratch.
        CloudphoneContext.onReset();
        Application.terminator.execute();
        idle(Duration.ZERO);
        signIn("strict");
        wizard = Robolectric.buildActivity(WelcomeWizardActivity.class).setup().get();
        // The wizard is still open at 500 ms and finished by 1100 ms, so with detectJailbreak set
        // it closes between those two points.
        idle(Duration.ofMillis(500));
        assertFalse(wizard.isFinishing());
        idle(Duration.ofMillis(600));
        assertTrue(wizard.isFinishing());
        assertFalse(Application.isRunning());

        shadowOf(CloudphoneApplication.instance()).clearNextStartedActivities();
        // Started directly with a title and message; the activity built from the started intent
        // must show both.
        SafetyNetVerificationFailedActivity.start("Rooted", "Not here");
        Activity failed = Robolectric.buildActivity(SafetyNetVerificationFailedActivity.class,
                shadowOf(CloudphoneApplication.instance()).getNextStartedActivity()).setup().get();
        assertEquals("Rooted", ((TextView) failed.findViewById(R.id.safetynet_title)).getText().toString());
        assertEquals("Not here", ((TextView) failed.findViewById(R.id.safetynet_message)).getText().toString());
    }
}
