/*
 * Tests the SIP log screen's two actions: posting the log over HTTP and saving it to a file. A
 * local HttpServer on a free loopback port records the posted body and answers with whatever
 * status mStatus holds. accept opens the screen in one mode, confirms its first dialog, and waits
 * for the dialog that reports the outcome. The assertions compare that message and the posted or
 * saved content with SipLogActivity's full text.
 */
package cz.dorvezo.forms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContextInterface;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ShareSaveSipLogActivityTest {
    private HttpServer mServer;
    /**
     * The status the /log handler answers with; each test sets it before posting.
     */
    private int mStatus;
    /**
     * The body of the latest post to /log, written from the server's handler.
     */
    private String mReceived;
    /**
     * Built in setUp after the start, so it holds the registration lines that are expected in the
     * post and in the file.
     */
    private SipLogActivity mLog;

    @Before
    public void setUp() throws Exception {
        Instance.library = null;
        new CloudphoneContextInterface().setExternalProvisioning(Xml.parse(new ByteArrayInputStream(
                ("<provisioning><account id=\"a1\"><username>100</username><host>sip.example.test</host></account>"
                        + "</provisioning>").getBytes(StandardCharsets.UTF_8))));
        Application.start();
        shadowOf(Looper.getMainLooper()).idle();
        mLog = Robolectric.buildActivity(SipLogActivity.class).setup().get();
        // Port 0 lets the system pick a free port, which the tests read back from getAddress.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/log", exchange -> {
            mReceived = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(mStatus, -1);
            exchange.close();
        });
        mServer.start();
    }

    @After
    public void stopServer() {
        mServer.stop(0);
    }

    /** Opens the screen in the given mode, accepts its first dialog and returns the message of the next one. */
    private String accept(int actionState) throws InterruptedException {
        // The tests use state 2 to post the log and 4 to save it to a file.
        Robolectric.buildActivity(ShareSaveSipLogActivity.class, new Intent().putExtra("action_state", actionState)).setup();
        Dialog asked = ShadowDialog.getLatestDialog();
        ((AlertDialog) asked).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the progress dialog shows while the log is sent
        for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog() != asked); i++) {
            // Waits up to about five seconds, 500 times 10 ms, for an AlertDialog other than the
            // confirmed one, idling the main looper so the outcome of the send can be shown.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the wait runs out, the latest dialog is read anyway, so a timeout shows up as a wrong
        // message rather than a hang.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void sendsTheSdkLogAndReportsTheServersAnswer() throws Exception {
        // Registration of a1 during setUp's start must already be in the log; on failure the
        // assertion message prints the whole log.
        assertTrue(mLog.getFullText(), mLog.getFullText().contains("REGISTER a1: Registered"));
        // The static URL is pointed at this test's server port before the screen is opened.
        ShareSaveSipLogActivity.SIP_LOG_URL = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/log";
        mStatus = 200;

        assertEquals(mLog.getString(R.string.post_log_success), accept(2));
        // Only the tail is checked: a newline followed by the full log text, so whatever the
        // screen puts before it is free.
        assertTrue(mReceived, mReceived.endsWith("\n" + mLog.getFullText()));

        // A 500 answer and then a stopped server must both give the failure message with an empty
        // argument.
        mStatus = 500;
        assertEquals(mLog.getString(R.string.post_log_failed, ""), accept(2));
        mServer.stop(0);
        assertEquals(mLog.getString(R.string.post_log_failed, ""), accept(2));
    }

    @Test
    public void savesTheLogToTheGivenFile() throws Exception {
        // Write permission is granted before the screen opens so that saving can go ahead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        String message = accept(4);

        // The expected file is sip.txt in external storage; the done message quotes its path and
        // the file must hold exactly the full log.
        File file = new File(android.os.Environment.getExternalStorageDirectory(), "sip.txt");
        assertEquals(mLog.getString(R.string.save_log_done, file.getPath()), message);
        assertEquals(mLog.getFullText(), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
