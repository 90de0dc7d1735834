/*
 * Tests web authentication, which takes a URL either directly through handleUrl or from a scanned
 * QR code. A local HttpServer answers 200 for /ok and 403 for every other path. A passed
 * authentication shows a toast, and a refused one shows a failure dialog. scan writes a code image
 * for the camera shadow, taps scan, builds the scanner from the intent the screen started, and
 * waits for either outcome. One test checks that leaving during authentication closes the progress
 * dialog and opens nothing afterwards.
 */
package cz.dorvezo.forms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.common.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.qrcode.QRCodeActivity;
import cz.dorvezo.qrcode.QRCodeActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class WebAuthenticationActivityTest {
    /**
     * Holds the QR code images that scan writes for the camera.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private HttpServer mServer;
    private String mBase;

    @Before
    public void setUp() throws Exception {
        Instance.library = null;
        Application.start();
        // Camera permission is granted up front so the scanner can open the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            // Only /ok passes, so any other path such as refused gives HTTP 403.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 403, -1);
            exchange.close();
        });
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        mServer.stop(0);
        // Cleared so no later test's camera sees the picture written here.
        System.clearProperty(cz.dorvezo.natives.ShadowCamera.IMAGE_PROPERTY);
    }

    /** Taps scan with the camera on a code holding text; returns once the authentication has answered. */
    private void scan(Activity screen, String text) throws Exception {
        QRCodeActivityTest.pointCameraAt(text, mFolder.newFile());
        screen.findViewById(R.id.scan_image).performClick();
        // The scanner is built from the intent the scan button started, and its camera reads the
        // picture set just above.
        Robolectric.buildActivity(QRCodeActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
        // Waits up to about ten seconds, 500 times 20 ms, for a toast or an AlertDialog, since the
        // HTTP answer arrives asynchronously.
        for (int i = 0; i < 500 && ShadowToast.shownToastCount() == 0 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void leavingWhileAuthenticatingClosesTheProgress() throws Exception {
        ActivityController<WebAuthenticationActivity> screen =
                Robolectric.buildActivity(WebAuthenticationActivity.class).setup();
        // Starts authentication directly with a URL the server refuses, so it does not pass.
        screen.get().handleUrl(mBase + "refused");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Destroying the screen while the request is pending must dismiss the progress dialog.
        screen.pause().stop().destroy();
        assertFalse(progress.isShowing());
        // Waits up to about two seconds for the refused answer; the latest dialog still being the
        // progress dialog shows that no failure dialog was opened for the destroyed screen.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == progress; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void authenticatesWithTheScannedUrl() throws Exception {
        Activity screen = Robolectric.buildActivity(WebAuthenticationActivity.class).setup().get();
        scan(screen, mBase + "ok");
        assertEquals(screen.getString(R.string.web_authentication_passed), ShadowToast.getTextOfLatestToast());

        // Resetting the toast count keeps scan's loop from stopping at the earlier toast before
        // the second answer comes.
        ShadowToast.reset();
        scan(screen, mBase + "refused");
        Dialog failed = ShadowDialog.getLatestDialog();
        assertTrue(failed.isShowing());
        // The failure message carries the HTTP status of the refused request, here HTTP 403.
        assertEquals(screen.getString(R.string.web_authentication_failed, "HTTP 403"),
                ((TextView) failed.findViewById(android.R.id.message)).getText().toString());
    }
}
