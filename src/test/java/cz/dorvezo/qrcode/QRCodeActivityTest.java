/*
 * Tests QR code scanning. pointCameraAt writes a 240 by 240 PNG and names it in a system property
 * that ShadowCamera reads, so the scanner's camera sees that picture. The tests cover a scan asked
 * for by the browser page, whose result goes back as JavaScript, and a blank picture that keeps
 * the scanner open until back. They also cover a failed detection that does not stop later frames,
 * and a surface created after the screen was destroyed. tearDown clears the property after each
 * test.
 */
package cz.dorvezo.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.natives.ShadowCamera;
import cz.dorvezo.natives.ShadowWebView;
import cz.dorvezo.softphone.app.HomeActivity;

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
import org.robolectric.shadows.ShadowSurfaceView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class QRCodeActivityTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /** Points the camera at a picture of a QR code holding text, or at a blank one for null. */
    public static void pointCameraAt(@Nullable String text, File file) throws Exception {
        // For null, a new 240 by 240 BitMatrix has no bits set, so the picture comes out all
        // white.
        BitMatrix code = text == null ? new BitMatrix(240) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage image = new BufferedImage(code.getWidth(), code.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < code.getWidth(); x++)
            for (int y = 0; y < code.getHeight(); y++)
                image.setRGB(x, y, code.get(x, y) ? 0 : 0xffffff);
        ImageIO.write(image, "png", file);
        // This property is how ShadowCamera finds the picture to serve; tearDown clears it.
        System.setProperty(ShadowCamera.IMAGE_PROPERTY, file.getPath());
    }

    @Before
    public void setUp() {
        Instance.library = null;
        Application.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        System.clearProperty(ShadowCamera.IMAGE_PROPERTY);
    }

    @Test
    public void thePageAsksForAScanAndGetsTheCode() throws Exception {
        pointCameraAt("hello page", mFolder.newFile("code.png"));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(HomeActivity.TABS.indexOf("browser")).select();
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = (WebView) ((ViewGroup) home.getSupportFragmentManager().findFragmentByTag("browser").getView()).getChildAt(0);

        // Runs the page's QrScanner.openQrScanner call, which must succeed and start the scanner
        // for a result.
        assertTrue(ShadowWebView.perform("QrScanner.openQrScanner()"));
        Intent scan = shadowOf(home).getNextStartedActivityForResult().intent;
        Activity scanner = Robolectric.buildActivity(QRCodeActivity.class, scan).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scanner.isFinishing());
        // The scanner finishes, and the decoded text is handed back to the page as a
        // softphone.onQrCode call.
        assertEquals("softphone.onQrCode(\"hello page\");", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void keepsScanningAPictureWithoutACodeUntilBack() throws Exception {
        pointCameraAt(null, mFolder.newFile("blank.png"));
        Activity scanner = Robolectric.buildActivity(QRCodeActivity.class).setup().get();
        // Two seconds of frames from a blank picture find nothing, so the scanner stays open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(scanner.isFinishing());
        // Back closes the scanner with RESULT_CANCELED.
        scanner.onBackPressed();
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
    }

    @Test
    public void aFailedDetectionLeavesLaterFramesScanned() throws Exception {
        List<String> results = new ArrayList<>();
        ScanningProcessorBase<String> processor = new ScanningProcessorBase<String>() {
            @Override
            protected Task<String> detectInImage(FirebaseVisionImage image) {
                // The first frame fails with busy while nothing has been collected yet, and every
                // later frame yields code.
                return results.isEmpty() ? Tasks.forException(new Exception("busy")) : Tasks.forResult("code");
            }

            @Override
            protected void onSuccess(@NonNull String code) {
                results.add(code);
            }

            @Override
            protected void onFailure(@NonNull Exception e) {
                results.add(e.getMessage());
            }
        };
        for (int i = 0; i < 2; i++) {
            // The same small frame is processed twice, idling between the two so the first frame's
            // outcome is delivered before the next one.
            processor.process(ByteBuffer.allocate(6), new FrameMetadata(2, 2, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The failure is reported once and the next frame is still detected, so a failed detection
        // does not stop scanning.
        assertEquals(Arrays.asList("busy", "code"), results);
    }

    @Test
    public void aSurfaceComingAfterTheScreenClosedStartsNothing() throws Exception {
        pointCameraAt(null, mFolder.newFile("blank.png"));
        // The scanner is resumed without being made visible, so its preview surface has not been
        // created yet.
        ActivityController<QRCodeActivity> controller = Robolectric.buildActivity(QRCodeActivity.class).create().start().resume();
        ViewGroup preview = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        SurfaceView surface = (SurfaceView) preview.getChildAt(0);
        // The screen is destroyed before the surface callback fires.
        controller.pause().stop().destroy();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // A copy of the callbacks is iterated so a callback that removes itself cannot break the
        // loop; the test passes if creating the surface now throws nothing.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
            callback.surfaceCreated(holder);
    }
}
